package app.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import app.callaudio.ProximitySensorReceiver;

/**
 * Hardware aware activity
 */
public class HardwareAwareActivity extends ThemedActivity implements ProximitySensorReceiver.ProximityListener
{
    /**
     * Android view
     */
    public View decorView = null;

    /**
     * Overlay view (to reflect in the activity)
     */
    public View overlayView = null;

    /**
     * WindowManager (reference required to interact with overlay)
     */
    public WindowManager windowManager = null;

    /**
     * Class constructor
     */
    public HardwareAwareActivity() {
    }

    /**
     * Create the overlay
     */
    private void createOverlayView() {
        /**
         * Initialise overlay view to a layout
         */
        overlayView = new LinearLayout(this);

        /**
         * Set overlay layout parameters
         */
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        );

        /**
         * Attach the Layout parameters to the view
         */
        overlayView.setLayoutParams(params);
    }

    /**
     * Returns Android system ui flags
     *
     * @return int
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static int getSystemUiFlags() {
        // KitKat and later use the fixed flag value 4102. Older releases fall back to fullscreen
        // plus hidden navigation.
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? 4102 : View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }

    /**
     * Remove overlay
     */
    private void removeOverlay() {
        // There is nothing to remove before the first addOverlay. A failing removal, for example
        // of a view that was never attached, is swallowed.
        if (overlayView == null) return;

        /**
         * Remove the overlay from the window
         */
        try { windowManager.removeView(overlayView); }

        catch(Exception e) {

        }
    }

    /**
     * Adds the overlay to the window.
     */
    private void addOverlay() {
        /**
         * To add the overlay to the view, a handle to the window manager is required
         */
        if (windowManager == null) windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

        /**
         * The overlay view needs initialising
         */
        if (overlayView == null) createOverlayView();

        /**
         * Default overlay type (if we don't have API 26 and above - i.e. no Oreo )
         */
        int overlayType = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;

        /**
         * Oreo and upwards
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)

            overlayType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

        /**
         * Flags
         */
        int flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;

        /**
         * Set overlay layout parameters
         */
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            overlayType,        // Overlay type
            flags,              // Flags
            PixelFormat.OPAQUE
        );

        /**
         * Set parameters to cover screen
         */
        params.alpha = 1.0f;
        // Full opacity and full dim, with brightness near the bottom of its 0..1 range, black out
        // the whole screen while the sensor reports near.
        params.gravity = Gravity.CENTER;
        params.dimAmount = 1.0f;
        params.screenBrightness = 0.01f;

        /**
         * Attach the Layout parameters to the view
         */
        try { windowManager.addView(overlayView, params); }

        catch(Exception e) {

        }
    }

    /**
     * Proximity listener callback (from Proximity Sensor)
     *
     * @param isPocketed
     *      True (if near proximity is detected)
     */
    @Override
    public void onProximityChanged(boolean isPocketed) {
        // True adds the overlay and false removes it. A second true reuses the same view, and the
        // addView failure for an already attached view is swallowed.
        if (isPocketed)
            addOverlay();

        else
            removeOverlay();
    }

    /**
     * OnCreate
     *
     * @param savedInstanceState
     *      Saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         * Remove title bar
         */
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        /**
         * Full screen, keep the screen on and show over the lock screen
         */
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES |
            WindowManager.LayoutParams.FLAG_FULLSCREEN |
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        /**
         * Hide Android system hardware keys on applicable Android devices (title/back bar and soft touch buttons)
         */
        decorView = getWindow().getDecorView().getRootView();

        /**
         * If root view is not available revert to the decor view
         */
        if (decorView == null) decorView = getWindow().getDecorView();

        /**
         * Hide system UI (title and buttons etc.)
         */
        if (decorView != null) decorView.setSystemUiVisibility(getSystemUiFlags());
    }

    /**
     * Destruction
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * OnPause
     */
    @Override
    public void onPause() {
        // On pause the overlay is taken down and the listener detached, so a paused activity
        // cannot black out the screen. onResume registers the listener again.
        super.onPause();

        /**
         * Remove overlay
         */
        removeOverlay();

        /**
         * The listener needs to come off the sensor listeners
         */
        ProximitySensorReceiver.removeListener(this);
    }

    /**
     * OnResume
     */
    @Override
    public void onResume() {
        // This registration pairs with removeListener in onPause.
        super.onResume();

        /**
         * The listener needs to be registered with the sensor receiver
         */
        ProximitySensorReceiver.addListener(this);
    }

    /**
     * Diagnostics string
     */
    public static String TAG = "NOLOGSHardwareAwareActivity";
}
