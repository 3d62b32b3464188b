/*
 * Entry point that defers entirely to AliasActivity, which launches the manifest-configured target
 * activity.
 */
package com.brarotec.android;

import android.app.AliasActivity;
import android.os.Bundle;

public class BraroTecSMSScreenAlias extends AliasActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
