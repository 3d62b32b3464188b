/*
 * Connects a native audio engine to Android's recording and playback classes. initBuffers must run
 * first: it allocates direct ByteBuffers for playback and four record slots, hands them to native
 * code, and sets running from LocalSocketPipes.startListening(), without which every start method
 * returns -1. Recording either sends AMR-NB from a MediaRecorder straight into the pipe's file
 * descriptor, or reads PCM from an AudioRecord into the four slots in turn and writes one
 * slot-index byte per frame to the pipe. Playback reads 4-byte offset/length messages from the
 * pipe and writes that slice of the playback buffer to an AudioTrack. stopDevice clears running,
 * closes the pipes and releases every audio object.
 */
package app.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import app.util.AppUtils;

import com.brarotec.android.MainApplication;
import com.brarotec.android.brarotec.BraroTecAPI;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/** Java side of the native audio: records through MediaRecorder or AudioRecord (PCM),
    plays PCM through AudioTrack, and exchanges buffer indices with the native part over LocalSocketPipes.
  */
public class AudioDevice {
    /** Variables for recording and playback. */
    public static boolean voiceCommAllowed = true;
    /**
     * Set only by startLocalRecording, which leaves it null on any failure;
     * startRecordingWithFallback reads null as "this source failed".
     */
    public static MediaRecorder recorder;
    /**
     * Cleared once VOICE_COMMUNICATION fails in startRecordingWithFallback, so later calls go
     * straight to MIC.
     */
    public static boolean voiceSourceAvailable = true;
    /**
     * True while the PCM reader thread is looping; stopDevice sleeps an extra 200 ms after
     * releasing the AudioRecord only while this is set.
     */
    public static boolean delayOnStop;
    /**
     * Set by initBuffers and cleared by stopDevice; because stopDevice returns at once when it is
     * false, a second stop does nothing.
     */
    public static boolean running;

    /** Init variables for audio device. */
    public static final int RECORD_BUFFER_FACTOR = 4;

    public static final int PLAYBACK_CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO;
    /**
     * Used for both recording and playback, so each mono sample is 2 bytes.
     */
    public static final int PCM_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    //Used for players
    public static AudioTrack audioTrack;
    public static final String TAG = "AudioDevice";

    //Used for recorders
    public static AudioRecord audioRecord;

    /**
     * Shared with native code, which places PCM in it; the player copies out the slice named by
     * each pipe message.
     */
    public static ByteBuffer playbackBuffer;
    /**
     * Four equal-size slots filled in rotation by the PCM thread; the index byte written to the
     * pipe says which one holds a new frame.
     */
    public static ByteBuffer recordBuffer0;
    public static ByteBuffer recordBuffer1;
    public static ByteBuffer recordBuffer2;
    public static ByteBuffer recordBuffer3;
    /**
     * Capacities only grow: initBuffers reallocates just when a larger size is requested.
     */
    public static int playbackCapacity;
    public static int recordCapacity;

    /** Scratch space for one chunk of PCM copied out of the playback buffer. */
    public static byte[] pcmBytes = new byte[960];

    /**
     * Passing null clears the stored track, so the next startPlayer builds a new one.
     */
    public static AudioTrack setAudioTrack(AudioTrack trackObj) {
        audioTrack = trackObj;
        return audioTrack;
    }

    public static AudioTrack getAudioTrack() {
        return audioTrack;
    }

    public static ByteBuffer getPlaybackBuffer() {
        return playbackBuffer;
    }

    public static byte[] getPcmBytes() {
        return pcmBytes;
    }

    public static AudioRecord getAudioRecord() {
        return audioRecord;
    }

    public static ByteBuffer getRecordBuffer0() {
        return recordBuffer0;
    }

    public static ByteBuffer getRecordBuffer1() {
        return recordBuffer1;
    }

    public static ByteBuffer getRecordBuffer2() {
        return recordBuffer2;
    }

    public static ByteBuffer getRecordBuffer3() {
        return recordBuffer3;
    }

    /** Stops AudioDevice client, closes the pipes, the playback and the recorders. */
    public static void stopDevice() {
    	if (!running) {
			return;
    	}
    	// Cleared before any teardown, so a call from the player thread and another caller cannot
    	// both run the release steps below.
    	running = false;
        LocalSocketPipes.close();
        if (null!=audioTrack) {
            try {
                // Pausing and then flushing discards queued PCM, so stop() does not play out what
                // is left in the stream.
                audioTrack.pause();
                audioTrack.flush();
                audioTrack.stop();
            } catch (Exception e) {
            }
        }
		// stop and release sit in separate try blocks so a failing stop still lets release run.
		if (null!=recorder) {
			try {
				recorder.stop();
			} catch (Exception e) {
			}
			try {
				recorder.release();
			} catch (Exception e) {
			}
			AppUtils.sleep(50);
			recorder = null;
		}
		if (null!=audioRecord) {
			try {
                // stop() is called only while actually recording; release() follows either way.
                if (AudioRecord.RECORDSTATE_RECORDING == audioRecord.getRecordingState()) {
                    audioRecord.stop();
				}
				audioRecord.release();
			} catch (Exception e) {
			}
			if (delayOnStop) {
				AppUtils.sleep(200);
			}
			// Nulling the field also ends the PCM thread's loop at its next check.
			audioRecord = null;
		}
    }

    /** Starts recording audio, with privileged source (VOICE_COMMUNICATION) or simple microphone recording. */
    public static int startRecordingWithFallback() {
        if (!running) {
            return -1;
        }
        // Example: on the first call VOICE_COMMUNICATION (7) is tried; if it returns -1 the flag
        // is cleared and MIC is tried below; later calls skip source 7.
        if ((true==voiceSourceAvailable) && (0 != startLocalRecording(VOICE_COMMUNICATION))) {
            voiceSourceAvailable = false;
        }
        // Null here means the privileged source failed or was skipped, so the plain microphone is
        // used.
        if (recorder == null) {
            startLocalRecording(MediaRecorder.AudioSource.MIC); // fallback
        }
        // When both sources fail, the whole device is stopped, pipes included.
        if (recorder == null) {
            stopDevice();
            return -1;
        }
        return 0;
    }

    public static boolean setDelayOnStop(boolean value) {
        delayOnStop = value;
        return value;
    }

    /** Starts recording audio from the given source into the local pipe as AMR-NB. */
    public static int startLocalRecording(int sourceId) {
        // Only one MediaRecorder exists at a time; an earlier one is stopped and released first.
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception e) {
            }
            recorder.release();
            recorder = null;
        }
        recorder = new MediaRecorder();
        try {
            // A refused source releases the recorder and returns -1, which is what lets the caller
            // fall back to MIC.
            recorder.setAudioSource(sourceId); // MicSource
        } catch (Exception e) {
            recorder.release();
            recorder = null;
            return -1;
        }
        // Format and encoder are set after the source and before prepare(), the order
        // MediaRecorder requires.
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try {
            // Channel count and sampling rate are best-effort; if either call throws, the defaults
            // stay.
            recorder.setAudioChannels(1); // Mono
        } catch (Exception e) {
        }
        // Encoded AMR-NB is written to the pipe's descriptor instead of a file, so the native side
        // reads the stream directly.
        recorder.setOutputFile(LocalSocketPipes.getFileDescriptor());
        try {
            // 8000 Hz is the sampling rate of AMR narrowband.
            recorder.setAudioSamplingRate(8000);
        } catch (Exception e) {
        }
        // 12,200 bit/s is the highest AMR-NB mode.
        recorder.setAudioEncodingBitRate(12_200);
        try {
            // A failure in prepare or start releases the recorder and returns -1.
            recorder.prepare();			            
            recorder.start();
        } catch (Exception e) {
            recorder.release();
            recorder = null;
            return -1;
        }
        return 0;
    }

    /**
     * The numeric value of MediaRecorder.AudioSource.VOICE_COMMUNICATION.
     */
    private static final int VOICE_COMMUNICATION = 7;

    /** Starts the PCM recorder in a background thread and signals each filled record buffer over the pipe.
     * @param samplerate - the sample rate in Hz
     * @param framesize - the number of bytes read into one record buffer
    */
    public static int startPcmRecorder(int samplerate, final int framesize) {
        if (!running) {
            return -1;
        }
        // Create and start the recorder with given parameters.
        String log = "startPCMRecorder: samplerate: " + samplerate
                + " Framesize: " + framesize;

        // Example: framesize 320 needs at least 4 * 320 = 1280 bytes; if getMinBufferSize gives
        // 640, or a negative error code, 1280 is used.
        int audioRecordBufSize = android.media.AudioRecord.getMinBufferSize(samplerate, AudioFormat.CHANNEL_CONFIGURATION_MONO, PCM_ENCODING);
        int minRecordBufSize = RECORD_BUFFER_FACTOR * framesize;
        audioRecordBufSize = (audioRecordBufSize < minRecordBufSize) ? minRecordBufSize : audioRecordBufSize;
        // Any earlier AudioRecord is stopped and released before a new one is built.
        if (audioRecord != null) {
            try {
    	        audioRecord.stop();
            } catch (Exception e) {
            }
            try {
                audioRecord.release();
            } catch (Exception e) {
            }
            audioRecord = null;
        }
        if (true==voiceCommAllowed) {
            // Try the VOICE_COMMUNICATION source first.
            try {
                audioRecord = new AudioRecord(VOICE_COMMUNICATION, samplerate, AudioFormat.CHANNEL_CONFIGURATION_MONO, PCM_ENCODING, audioRecordBufSize);
            } catch (Exception e) {
                if (null!= audioRecord) {
                    audioRecord.release();
                    audioRecord = null;
                    voiceCommAllowed = false;
                }
                log = "Exception when trying MediaRecorder.AudioSource.VOICE_COMMUNICATION in PCM recorder:" + e;
            }
            if (null!=audioRecord) {
                // A constructor that does not throw can still yield an uninitialized recorder; it
                // is released so MIC is tried next.
                if (android.media.AudioRecord.STATE_INITIALIZED != audioRecord.getState()) {
                    audioRecord.release();
                    audioRecord = null;
                }
            }
        }
        if (null==audioRecord) {
            try {
                // An exception here returns -1; an uninitialized result is caught by the state
                // check below.
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, samplerate, AudioFormat.CHANNEL_CONFIGURATION_MONO, PCM_ENCODING, audioRecordBufSize);
            } catch (Exception e) {
                log = "Exception when trying MediaRecorder.AudioSource.MIC in PCM recorder:" + e;
                return -1;
            }
        }
		// Applies to whichever source produced the recorder.
		if (AudioRecord.STATE_INITIALIZED != audioRecord.getState()) {
			audioRecord.release();
			audioRecord = null;
			return -1;
		}
        // Reading runs on its own thread so the caller gets 0 at once.
        new Thread() {
            public void run() {
            	audioRecord.startRecording();
        		int count = 0;
                byte[] signal = new byte[4];
                delayOnStop = true;
            	// The loop ends when stopDevice nulls audioRecord, a read returns 0 or less, or
            	// the pipe write fails.
            	while (null!=audioRecord) {
            		int readBytes = -1;
                	// count picks the slot; it cycles 0, 1, 2, 3, 0, ...
                	switch (count) {
                		case 0:
                			readBytes = audioRecord.read(recordBuffer0, framesize);
                			break;
                		case 1:
                			readBytes = audioRecord.read(recordBuffer1, framesize);
                			break;
                		case 2:
                			readBytes = audioRecord.read(recordBuffer2, framesize);
                			break;
                		case 3:
                			readBytes = audioRecord.read(recordBuffer3, framesize);
                			break;
                	}
            		String log = "AudioRecord read bytes: " + readBytes + " Index " + count + " Size " + framesize + " " + recordBuffer0;
            		if (readBytes <=0) {
            			break;
            		}
                    // One byte per filled frame: the slot index the native side should read.
                    signal[0] = (byte) count;
                	int result = LocalSocketPipes.write(signal, 0, 1);
                    if (result < 1) {
                        log = "NamedLocalSocketPipes.write failed: " + result;
                        break;
                    }
                    count++;
                    count = (byte) count;
                    // After slot 3 the index wraps to 0.
                    if (count == 4) {
                        count = 0;
                    }
                    // A 40 ms pause follows each frame sent.
                    AppUtils.sleep(40);
            	} // End of while
            	// Once the loop has ended, stopDevice skips its 200 ms wait.
            	delayOnStop = false;
            }
        }.start();

        return 0;
    }

    /** Starts listener for playing audio in a background thread.
     Each pipe message carries the offset and length of a PCM chunk in the playback buffer.
     @param samplerate - the sample rate in Hz
     @param framesize - the minimum AudioTrack buffer size in bytes
    */
    public static int startPlayer(final int samplerate, final int framesize) {
        if (!running) {
    		return -1;
    	}
    	new Thread() {
            public void run() {
                //Compute audioTrack buffer size.
            	int audioTrackBufSize = AudioTrack.getMinBufferSize(samplerate, PLAYBACK_CHANNEL_CONFIG, PCM_ENCODING);
            	audioTrackBufSize = audioTrackBufSize < framesize ? framesize : audioTrackBufSize;
                boolean firstPlay = true;
				// An existing track is reused; one is created only when none is stored.
				if (null==getAudioTrack()) {
                    setAudioTrack(new AudioTrack(AudioManager.STREAM_VOICE_CALL, samplerate, PLAYBACK_CHANNEL_CONFIG, PCM_ENCODING,
                            audioTrackBufSize, AudioTrack.MODE_STREAM));
				}
                String log = "Player buffer size:" + audioTrackBufSize;
                if (null==getAudioTrack()) {
                	return;
                }
                // Voice-call volume is set to 80% of the maximum, truncated: a maximum of 5 gives
                // 4.
                AudioManager audioManager = (AudioManager) MainApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                log = "Current volume:" + currentVolume + " max volume:" + maxVolume;
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, (int) (maxVolume * 0.80), 0);
                byte[] indexAndOffset = new byte[8];
                while (true) {
                    // Each message is 4 bytes; a read of 0 or less stops the whole device and ends
                    // this thread.
                    int read = LocalSocketPipes.read(indexAndOffset, 0, 4);
                	if (read <= 0) {
                	    log = "breaking in player, read:" + read;
                        stopDevice();
                        return;
                    }
                    // Two little-endian 16-bit values: offset and length of the chunk.
                    int offset = (0 | ((indexAndOffset[1] & 0xFF) << 8) | (indexAndOffset[0] & 0xFF)) & 0xFFFF;
                    // Example: bytes 0x40,0x01,0xC0,0x03 give offset 0x0140 = 320 and length
                    // 0x03C0 = 960.
                    int length = (0 | ((indexAndOffset[3] & 0xFF) << 8) | (indexAndOffset[2] & 0xFF)) & 0xFFFF;
                    log = "Player Recvd: " + offset + "," + length + "\n";
                    ((Buffer) getPlaybackBuffer()).position(offset);
                    // length may not exceed pcmBytes (960 bytes) nor the bytes left after offset,
                    // or get() throws.
                    getPlaybackBuffer().get(getPcmBytes(), 0, length);
                    try
                    {
                        // The track is started once, on the first chunk received.
                        if (true==firstPlay) {
                            firstPlay = false;
                            getAudioTrack().play();
                        }
                    } catch (Exception e) {
                        // A failing play() releases and clears the track, so a later startPlayer
                        // creates a fresh one.
                        getAudioTrack().release();
                        setAudioTrack(null);
                        stopDevice();
                        return;
                    }
                    try {
                        // Write failures are ignored and the loop waits for the next message.
                        getAudioTrack().write(getPcmBytes(), 0, length);
                    } catch (Exception e) {
                    }
                }
            }
        }.start();
        // Returns 0 even if the thread later fails to create a track.
        return 0;
    }

    /** Grows the Java side buffers when larger capacities are requested, hands them to the native part,
     * and sets the running state from LocalSocketPipes.startListening(). */
    public static boolean initBuffers(int pbCapacity, int rbCapacity) {
        String log = "AD:Initialize req with pblen:" + pbCapacity + " rblen:" + rbCapacity;
        boolean firebuffers = false;
        // Example: with 4096 allocated, a request for 2048 keeps the existing buffer.
        if (pbCapacity > playbackCapacity) {
            playbackBuffer = ByteBuffer.allocateDirect(pbCapacity);
            playbackCapacity = playbackBuffer.capacity();
            log = "AD: updated pblen to " + playbackCapacity;
            firebuffers = true;
        }
        if (rbCapacity > recordCapacity) {
            // All four slots get the same new capacity.
            recordBuffer0 = ByteBuffer.allocateDirect(rbCapacity);
            recordBuffer1 = ByteBuffer.allocateDirect(rbCapacity);
            recordBuffer2 = ByteBuffer.allocateDirect(rbCapacity);
            recordBuffer3 = ByteBuffer.allocateDirect(rbCapacity);
            recordCapacity = recordBuffer0.capacity();
            log = "AD: updated rblen to " + recordCapacity;
            firebuffers = true;
        }
        // Native code is told only when some buffer was replaced, and it receives all current
        // buffers.
        if (true==firebuffers) {
            log = ">> START: Updating JNI Audio buffers now, pblen:" + playbackCapacity + " rblen:" + recordCapacity;
            BraroTecAPI.getInstance().getJNI().setJavaAudioBuffer(playbackBuffer, playbackCapacity, recordCapacity,
                    recordBuffer0, recordBuffer1, recordBuffer2, recordBuffer3);
        }
        // The running state is refreshed on every call, whether or not buffers changed.
        running = LocalSocketPipes.startListening();

        return running;
    }

    /** Starts audio recorder: source 1 uses MediaRecorder, any other the PCM recorder. */
    public static int startRecorder(int sourceId, int samplerate, int framesize) {
        // Source 1 takes the AMR-NB MediaRecorder path, where samplerate and framesize are not
        // used.
        if (1 == sourceId) {
            return startRecordingWithFallback();
        }
        return startPcmRecorder(samplerate, framesize);
    }

	public static void placeholder() {
	}
}
