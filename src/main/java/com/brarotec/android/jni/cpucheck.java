/*
 * Holds one native method, cpufeatures, which returns a long.
 */
package com.brarotec.android.jni;

public class cpucheck {
    public native long cpufeatures();
}
