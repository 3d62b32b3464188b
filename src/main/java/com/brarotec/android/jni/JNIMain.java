/*
 * Loads the native engine when the class is first used and declares its start-up, shutdown, device
 * set-up and audio set-up calls.
 */
package com.brarotec.android.jni;

import java.nio.ByteBuffer;

public class JNIMain {

	static {
		// cpucheck loads first because its cpufeatures result chooses the engine library. If bit 1
		// is set, a tringmev7 build is chosen, with bit 0x0004 selecting the n variant; otherwise
		// brarotec is loaded.
		System.loadLibrary("cpucheck");
		cpucheck check = new cpucheck();
		long features = check.cpufeatures();
		if (1 == (features & 1)) {
			if (0 < (features & 0x0004)) {
				System.loadLibrary("tringmev7n");
			} else {
				System.loadLibrary("tringmev7");
			}
		} else {
			System.loadLibrary("brarotec");
		}
	}

	public native boolean Initialize();

	public native void DeInitialize();

	public native void setDeviceInfo(int platform, String make, String model,
			String version, int sdkVersion, String countryCode,
			String cpuVendorId, String cpuModelName);

	public native void setJavaAudioInfo(int playbackSampleRate, short playbackFrameSize, 
							            ByteBuffer recordBufferArray, int recFrameSize, int recFrameCount,  
							            ByteBuffer playbackBufferArray, ByteBuffer audioMakerArray, ByteBuffer appStateArray, ByteBuffer diagLevelArray);
}
