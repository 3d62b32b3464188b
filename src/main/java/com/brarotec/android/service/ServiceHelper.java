package com.brarotec.android.service;

import android.content.Intent;
import android.os.Bundle;

import com.brarotec.android.BraroTec;

/**
 * Sends BraroTecServices its operations: an EXECUTE_TRINGMEAPI intent with the extras "op" and
 * "params", which the service's executeOperation switch reads.
 */
public class ServiceHelper {

    private final BraroTec app;

    public ServiceHelper(BraroTec app) {
        this.app = app;
    }

    public void execute(int op, Bundle params) {
        Intent intent = new Intent(BraroTecServices.actionExecute);
        intent.setClass(app, BraroTecServices.class);
        intent.putExtra("op", op);
        intent.putExtra("params", (params != null) ? params : new Bundle());
        app.startService(intent);
    }
}
