package com.brarotec.android;

import android.content.Context;

import com.brarotec.android.service.ServiceHelper;

/**
 * Process-wide references of the older version, set by BraroTec.onCreate.
 */
public class StateHolder {

    private static BraroTec application = null;
    private static BraroTecRMS rms = null;
    private static ServiceHelper serviceHelper = null;

    public static void setApplication(BraroTec app) {
        application = app;
    }

    public static void setRms(BraroTecRMS store) {
        rms = store;
    }

    public static void setServiceHelper(ServiceHelper helper) {
        serviceHelper = helper;
    }

    public static Context getAppContext() {
        return application;
    }

    public static ServiceHelper getServiceHelper() {
        return serviceHelper;
    }
}
