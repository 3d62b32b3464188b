/*
 * Static entry points that native code calls back into. Call status events go to CallService.
 * Audio buffer setup, player and recorder start, and device stop go to AudioDevice.
 */
package com.brarotec.android.jni;

import app.audio.AudioDevice;

import com.brarotec.android.voip.CallService;

public class JNICallbacks {

    static public boolean CallStatus(int status, int type, long fontid, long x, long y) {
        return CallService.onJniCallback(status, type, fontid, x, y);
    }

    public static int InitializeAudioDevice(int playsize, int recordsize) {
        // Turns the boolean from initBuffers into 0 for success and -1 for failure.
        return (AudioDevice.initBuffers(playsize, recordsize) == true) ? 0 : -1;
    }

    public static int StartPlayer(int rate, int channels) {
        return AudioDevice.startPlayer(rate, channels);
    }

    public static int StartRecorder(int playsize, int recordsize, int id) {
        return AudioDevice.startRecorder(playsize, recordsize, id);
    }

    public static void StopAudioDevice() {
        AudioDevice.stopDevice();
    }
}
