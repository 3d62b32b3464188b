// Stand-in for the old Google Cloud Messaging client library's GCMBroadcastReceiver (gcm.jar): the
// manifest's receiver of the push and registration broadcasts. As the library does, it starts the
// app's GCMBaseIntentService, <package>.GCMIntentService, with each of them.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(intent.setClassName(context, context.getPackageName() + ".GCMIntentService"));
    }
}
