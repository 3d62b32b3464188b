/*
 * Routes broadcasts to the app. A system boot or the app's own boot action starts the splash
 * screen, and screen on/off events update the static screenOn flag. Ordered media-button
 * broadcasts are left alone, and any other action opens the VoIP call screen.
 */
package com.brarotec.android;

import app.util.ServiceUtils;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brarotec.android.service.BraroTecServices;
import com.brarotec.android.voipcall.BraroTecVoIPCallScreen;

public class BraroTecBroadcastReceiver extends BroadcastReceiver {

    public static final String BOOT_ACTION = "com.brarotec.android.bootcompleted";

    /**
     * Shared across the process; treated as on until the first SCREEN_OFF arrives.
     */
    public static boolean screenOn = true;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equals(BOOT_ACTION)) {
            // Launch the splash screen unless the service is already running
            if (!ServiceUtils.isServiceRunning(BraroTecServices.class.getName(), ctx)) {
                // Skipped when BraroTecServices is already running; NEW_TASK is needed to start an
                // activity from a receiver's context, and instartup=true is set only on this boot
                // path.
                Intent mintent = new Intent(ctx, SplashScreen.class);
                mintent.setAction(Intent.ACTION_MAIN);
                mintent.addCategory(Intent.CATEGORY_LAUNCHER);
                mintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mintent.putExtra("instartup", true);
                ctx.startActivity(mintent);
            }
        } else {
            // compareTo(...) == 0 is plain string equality; a media-button broadcast that is not
            // ordered falls through to the call-screen branch.
            if ((intent.getAction().compareTo(Intent.ACTION_MEDIA_BUTTON) == 0) && isOrderedBroadcast()) {
                // Ordered media button broadcasts leave the screen state unchanged
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) { // Screen Turned Off
                screenOn = false;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                screenOn = true;
            } else {
                // Screen and media button events only update the state; the others open the call screen
                Intent callIntent = new Intent(ctx, BraroTecVoIPCallScreen.class);
                // INCOMING_CALL maps to ACTION_ANSWER and every other action to ACTION_CALL; the
                // incoming data URI is passed on, and setFlags leaves NEW_TASK as the only flag.
                if (intent.getAction().compareTo("com.brarotec.android.INCOMING_CALL") == 0) {
                    callIntent.setAction(Intent.ACTION_ANSWER);
                } else {
                    callIntent.setAction(Intent.ACTION_CALL);
                }
                callIntent.setData(intent.getData());
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(callIntent);
            }
        }
    }
}
