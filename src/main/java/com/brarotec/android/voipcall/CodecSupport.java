package com.brarotec.android.voipcall;

import app.audio.AudioCodecProbe;

/**
 * Probes once whether the recorder delivers AMR (app.audio.AudioCodecProbe); BraroTecServices
 * stores the result with BraroTecRMS.updateJRCodecsSupported.
 */
public class CodecSupport {

    /** Starts the probe recording; 0 when AMR frames arrive, 1 otherwise. */
    public static short startProbe() {
        short started = AudioCodecProbe.startAmrRecording();
        if (started == 2) {
            return AudioCodecProbe.probeAmrCodec();
        }
        return started;
    }

    /** 0 when the probe found AMR. */
    public static int getProbeResult() {
        return (AudioCodecProbe.codec == 0) ? 0 : 1;
    }

    /** Ends the probe. */
    public static void endProbe() {
        AudioCodecProbe.recording = false;
    }
}
