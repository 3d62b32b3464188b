package com.brarotec.android.voipcall;

import com.brarotec.android.BraroTec;

import java.nio.ByteBuffer;

import app.audio.AudioDevice;

/**
 * The audio buffers and device calls of the older engine (JNIMain.setJavaAudioInfo and the
 * JNIToJavaInterface audio hooks); playing and recording run through app.audio.AudioDevice.
 */
public class AudioDeviceInfo {

    private static final int SAMPLE_RATE = 8000;
    private static final int FRAME_SIZE = 320;
    private static final int FRAME_COUNT = AudioDevice.RECORD_BUFFER_FACTOR;

    private static final ByteBuffer recordBuffer = ByteBuffer.allocateDirect(FRAME_SIZE * FRAME_COUNT);
    private static final ByteBuffer[] sharedBuffers = new ByteBuffer[] {
            ByteBuffer.allocateDirect(FRAME_SIZE * FRAME_COUNT), // playback
            ByteBuffer.allocateDirect(64), // audio maker
            ByteBuffer.allocateDirect(64), // app state
            ByteBuffer.allocateDirect(16) // diagnostic level
    };

    /** The record buffer. */
    public static ByteBuffer getRecordBuffer() {
        return recordBuffer;
    }

    /** Bytes in one record frame. */
    public static int getRecordFrameSize() {
        return FRAME_SIZE;
    }

    /** Frames in the record buffer. */
    public static int getRecordFrameCount() {
        return FRAME_COUNT;
    }

    /** Buffer 0 playback, 1 audio maker, 2 app state, 3 diagnostic level. */
    public static ByteBuffer getSharedBuffer(int index, boolean clickToCall) {
        return sharedBuffers[index];
    }

    public static boolean initialize(BraroTec app) {
        AudioDevice.playbackBuffer = sharedBuffers[0];
        AudioDevice.playbackCapacity = sharedBuffers[0].capacity();
        AudioDevice.recordBuffer0 = recordBuffer;
        AudioDevice.recordCapacity = recordBuffer.capacity();
        return true;
    }

    public static int startPlayer() {
        return AudioDevice.startPlayer(SAMPLE_RATE, FRAME_SIZE);
    }

    public static int startRecorder(int recordingFrequency) {
        return AudioDevice.startRecorder(0, recordingFrequency, FRAME_SIZE);
    }

    public static void stop() {
        AudioDevice.stopDevice();
    }
}
