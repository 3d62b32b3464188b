package com.brarotec.android.voipcall;

/**
 * Marks the part that runs calls for the call screen (BraroTecServices).
 */
public interface CallListener {
}
