/*
 * Shows a splash layout, starts the startup helper, and after 2000 ms routes to a mandatory-update
 * screen, the main screen or the login activity. If the BraroTecServices service is already
 * running, routing happens at once and no splash is shown. The delayed runnable is removed on back
 * press and on destroy, so routing does not fire after the user leaves.
 */
package com.brarotec.android;

import app.util.ServiceUtils;
import app.config.UiManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.brarotec.android.service.BraroTecServices;
import com.brarotec.android.utils.StartupHelper;

public class SplashScreen extends BraroTecBaseUiActivity {      

    /**
     * Kept in a field so the exact instance posted to the handler can later be cancelled with
     * removeCallbacks.
     */
    private Runnable startupRunnable = new SplashTimeoutRunnable(this);

    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      super.setScreenId(0);

        if (ServiceUtils.isServiceRunning(BraroTecServices.class.getName(), getApplicationContext())) {
            // state is after startup
            getActionBarHelper();
        } else {
            // check if started in startup
            Intent i = getIntent();
            // When launched with the "instartup" extra, the window is hidden and the task moved
            // back, yet the helper and the timed routing below still run.
            if (i != null && i.hasExtra("instartup")) {               
                setVisible(false);
                moveTaskToBack(true);
            }

            getWindow().setFormat(PixelFormat.RGBA_8888);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
    		// Set up the window layout
    		setContentView(R.layout.splash_screen);
            
            // look up this package's info; the result is not used
            PackageManager manager = getPackageManager();
            try {
                manager.getPackageInfo("com.brarotec.android", 0);
            } catch (PackageManager.NameNotFoundException e) {
            } catch (Exception e) {
            }

            // start the Startup Helper
            StartupHelper.getInstance(this).start();
            // After two seconds the runnable calls getActionBarHelper to route onward.
            handler.postDelayed(startupRunnable, 2000L);
        }
    }

    @Override
    public void onBackPressed() {
        handler.removeCallbacks(startupRunnable);
  	    super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
      handler.removeCallbacks(startupRunnable);
      super.onDestroy();
	}

    /**
     * A mandatory update takes precedence over login state. A non-empty cookie keeps state 2 if
     * already set, otherwise sets 1, then shows screen 6. With no cookie, LoginScreen is started
     * with clear-top and single-top and this activity finishes. finishStartup runs on both cookie
     * paths but not on the update path.
     */
    final void getActionBarHelper() {
        if (rms.isUpdateMandatory()) {
            UiManager.getInstance().showScreen(29);
        } else {
            // launch Login screen if user is not logged in or else launch Main Screen
            if (rms.getCookie().length() > 0) {
                if (UiManager.getInstance().getState() != 2){
                    UiManager.getInstance().setState(1);
                }
                UiManager.getInstance().showScreen(6);
            } else {
                Intent i = new Intent(app, LoginScreen.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                finish();
            }
            UiManager.getInstance().finishStartup();
        }
    }

    /** After the splash time, routes on (update, home or login). */
    static class SplashTimeoutRunnable implements Runnable {
        final SplashScreen screen;

        SplashTimeoutRunnable(SplashScreen screen) {
            this.screen = screen;
        }

        public void run() {
            screen.getActionBarHelper();
        }
    }
}
