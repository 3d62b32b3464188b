package app.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import app.util.AppUtils;
import app.util.ByteStrings;

import app.util.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Probes AMR capture through MediaRecorder and PCM capture through AudioRecord. codec at -1 means
 * no AMR result yet. Any value >= 0 is returned by startAmrRecording without recording again.
 */
public class AudioCodecProbe {

    public static final String supportedCodecsTag = "SupportedCodecs";
    public static MediaRecorder recorder;
    public static short codec = -1;

    public static boolean recording;

    public static LocalServerSocket serverSocket;
    public static LocalSocket clientSocket;
    public static LocalSocket acceptedSocket;

    // Reads the recorder output; returns 0 when it delivers AMR frames, 1 otherwise
    public static short probeAmrCodec () {
        // Precondition: startAmrRecording returned 2, so clientSocket receives the recorder
        // output. Every return path calls stopRecording first.
        int iTicks = 0;
        byte[] buffer = new byte [32];
        InputStream is = null;


        try {
            is = clientSocket.getInputStream();
        } catch (Exception e) {
            Logger.log(e, Logger.message("Exception in getinputstream:"));
        }

        if ( is == null ) {
            codec = -1;
            stopRecording();
            return 1;
        }
        int n=0;
        int i=0;
        while (true) {
            // check of input stream is ready to read
            try {
                // available() is polled so read never blocks, which lets the timeout below fire.
                if ( is.available() >= 6 ) {
                    try {
                        n = is.read(buffer,0,6);
                    } catch (IOException e) {}
                    break;
                }
            } catch (IOException e) {}

            if (++i == 40) { // 2 seconds timeout
                // no data available from recorder
                codec = 1;
                stopRecording();
                return 1;
            }
            AppUtils.sleep(50);
        }

        String bufType= ByteStrings.toHex(buffer, 0, 6);

        // AMR file header "#!AMR\n"
        if (bufType.compareToIgnoreCase("2321414d520a")!=0) {
            codec = 1;
            stopRecording();
            return 1;
        }

        i=0;
        // After the header, it needs 50 reads of 32 bytes, each starting with byte 0x3c. A short
        // read or other first byte fails the probe. Each good read restarts the 1 second timeout.
        while (n > -1 && i < 50) {
            // check of input stream is ready to read
            try {
                if ( is.available() >= 32 ) {
                    n = is.read(buffer,0,32);
                    if (n<32 || buffer[0]!=(byte) 0x3c ) {
                        codec = 1;
                        stopRecording();
                        return 1;
                    }
                    ++i;
                    iTicks = 0;
                    continue;
                }
                AppUtils.sleep(20);
                if (50==++iTicks) { // 1 second timeout
                    // no data available from recorder
                    codec = 1;
                    stopRecording();
                    return 1;
                }
            } catch (IOException ex) {
                codec = 1;
                stopRecording();
                return 1;
            }
        }
        codec = 0;
        stopRecording();
        return 0;
    }

    // Starts an AMR recording into a local socket; returns 2 while probing, 1 on failure or the known codec
    public static short startAmrRecording() {
        // 2 means a probe recording is already running. A cached codec >= 0 is returned without
        // opening the microphone.
        if (recording) return 2;
        if (codec>=0) return codec;
        recording = true;
        try {
            recorder = new MediaRecorder();

            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            try {
                // Failures of setAudioChannels and setAudioSamplingRate are ignored and setup
                // continues.
                recorder.setAudioChannels(1);
            } catch (Exception e) {}
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            try {
                recorder.setAudioSamplingRate(8000);
            } catch (Exception e) {}

            recorder.setAudioEncodingBitRate(12200);
        } catch (Exception e) {
            stopRecording();
            return 1;
        }
        try {
            recorder.setMaxDuration(0);
        } catch (Exception e) {Logger.log(e,Logger.message("Eception:"));}

        // setup a localsocket pair to get to the the recorder file descriptor
        try {

            // The recorder needs a file descriptor. The accepted end of this local socket pair
            // gives one, and its data is read back from clientSocket. connect() returns before
            // accept() because the server queues the connection.
            serverSocket = new LocalServerSocket("trx5467");
            clientSocket = new LocalSocket();
            clientSocket.connect (new LocalSocketAddress("trx5467"));
            acceptedSocket = serverSocket.accept();
        } catch (IOException e) {
            Logger.log(e, Logger.message("Exception setting up localsocket in checkAMRRecorder:"));
            stopRecording();
            return 1;
        }
        // The output must be set before prepare().
        recorder.setOutputFile(acceptedSocket.getFileDescriptor());

        try {
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            stopRecording();
            return 1;
        }
        // 2 means recording started; probeAmrCodec reads and judges the output.
        return 2;
    }

    // Returns 0 when a PCM recorder can be initialized, 1 otherwise
    public static short probePcmCodec() {
        // Tries VOICE_COMMUNICATION first, then MIC. A recorder that is constructed but not
        // STATE_INITIALIZED counts as a failure and is released.
        int mBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord m = null;
        try {
            m = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, mBufferSize);
        } catch (Exception e) {
            Logger.log(e, Logger.message("Exception when trying MediaRecorder.AudioSource.VOICE_COMMUNICATION in PCM recorder:"));
        }
        if ( m != null && AudioRecord.STATE_INITIALIZED != m.getState())  {
            m.release();
            m = null;
        }
        if (m == null) {
            try {
                m = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, mBufferSize);
            } catch (Exception e) {
                Logger.log(e, Logger.message("Exception when trying MediaRecorder.AudioSource.MIC in PCM recorder:"));
                return 1;
            }
        }
        short ret;
        if (AudioRecord.STATE_INITIALIZED != m.getState()) {
            ret =  1;
        } else {
            ret =  0;
        }
        // Released in both cases, so the microphone is not held after the probe.
        m.release();
        return ret;
    }

    /**
     * Can be called when nothing is open. stop() throws when no audio was captured; that is
     * ignored so release() still runs. Clearing recording lets a new probe start.
     */
    public static void stopRecording() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception e) {}
            recorder.release();
            recorder = null;
        }
        if (serverSocket != null) {
            try {
                serverSocket.close();
                clientSocket.close();
                if (acceptedSocket != null) acceptedSocket.close();
            } catch (IOException e) {}
            serverSocket = null;
        }
        recording = false;
    }

}
