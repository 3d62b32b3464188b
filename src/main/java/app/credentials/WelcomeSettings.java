package app.credentials;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Look and texts of the welcome screen and the product tour, read from the app's resources
 * (res/values/welcome.xml).
 */
public class WelcomeSettings {
    public static List<WelcomePage> pageList = new ArrayList<WelcomePage>();
    public static boolean useTransformer = true;
    public static List<String> permissions = null;
    public static String rationaleMessage;
    public static String permissionDeniedMessage;
    public static int backgroundColor;
    public static int textColor;
    public static String signInLabel;
    public static String bottomText;
    public static String termsHtml;
    public static String infoText;

    public String termsUrl;

    public WelcomeSettings(Context context) {
        Resources res = context.getResources();
        List<WelcomePage> pages = new ArrayList<WelcomePage>();
        String[] headings = res.getStringArray(R.array.welcome_headings);
        String[] contents = res.getStringArray(R.array.welcome_contents);
        TypedArray images = res.obtainTypedArray(R.array.welcome_images);
        for (int i = 0; i < headings.length; i++) {
            pages.add(new WelcomePage(headings[i], contents[i], images.getResourceId(i, 0), 0, 0));
        }
        images.recycle();
        pageList = pages;

        permissions = Arrays.asList(res.getStringArray(R.array.welcome_permissions));
        rationaleMessage = res.getString(R.string.welcome_permission_rationale);
        permissionDeniedMessage = res.getString(R.string.welcome_permission_denied);
        backgroundColor = ContextCompat.getColor(context, R.color.welcome_background);
        textColor = ContextCompat.getColor(context, R.color.welcome_text);
        signInLabel = res.getString(R.string.welcome_sign_in);
        bottomText = res.getString(R.string.welcome_bottom_text);
        termsHtml = res.getString(R.string.welcome_terms_html);
        infoText = res.getString(R.string.welcome_info);
        termsUrl = res.getString(R.string.welcome_terms_url);
    }
}
