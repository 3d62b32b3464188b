package app.credentials;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.auth.credentials.AuthHandler;

import com.galvolia.uihelper.LoginActivity;
import com.galvolia.uihelper.ProductTourActivity;

/**
 * Entry of the welcome flow: loads the settings, keeps the token verifier and the page listener
 * for the screens, and opens the welcome screen (with the product tour over it when asked).
 */
public class WelcomeConfig {
    public static PageInflatedListener pageListener = null;
    private static WelcomeSettings settings = null;
    private static AuthHandler accountKitManager = null;

    public static WelcomeSettings getSettings() {
        return settings;
    }

    public static AuthHandler getAccountKitManager() {
        return accountKitManager;
    }

    public static void show(Context context, boolean showTour, AuthHandler manager, PageInflatedListener listener) {
        settings = new WelcomeSettings(context);
        accountKitManager = manager;
        pageListener = listener;

        Intent welcome = new Intent(context, LoginActivity.class);
        if (!(context instanceof Activity)) {
            welcome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (showTour) {
            // The tour opens over the welcome screen, which shows once the tour finishes.
            context.startActivities(new Intent[] { welcome, new Intent(context, ProductTourActivity.class) });
        } else {
            context.startActivity(welcome);
        }
    }
}
