package app.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.provider.Settings;

/**
 * Plays key tones while dialing. It follows the system DTMF setting unless alwaysEnabled is set.
 */
public class DtmfTonePlayer {

    public static final String TAG = "DTMFToneGenerator";
    public static final int TONE_DURATION_MS = 150;
    public static final int TONE_VOLUME =  80;
    public static final int TONE_STREAM = AudioManager.STREAM_MUSIC;
    /** The DTMF tone generator. */
    public ToneGenerator toneGenerator = null;
    /** Object used to synchronize access to toneGenerator. */
    public Object lock = new Object();
    public boolean toneEnabled= false;
    public boolean alwaysEnabled = false;
    public Activity activity;


    public DtmfTonePlayer(Activity trxActivity, boolean alwaysDTMF ) {
        alwaysEnabled = alwaysDTMF;
        activity = trxActivity;
    }

    /**
     * Releases the tone generator.
     */
    public void release() {
        // The unlocked check is a fast path; the null test is repeated under the lock.
        if (toneGenerator == null) {
            return;
        }
        synchronized (lock) {
            if (toneGenerator != null) {
                toneGenerator.release();
                toneGenerator = null;
            }
        }
    }

    public void createToneGenerator() {
        // A missing setting counts as enabled (default 1). The setting is read only here, so this
        // must run again to follow changes.
        if (alwaysEnabled) toneEnabled= true;
        else toneEnabled = ( 1 == Settings.System.getInt(activity.getContentResolver(),Settings.System.DTMF_TONE_WHEN_DIALING, 1));
        if (!toneEnabled)
            return;
        if (toneGenerator != null)
            return;
        synchronized (lock) {
            if (toneGenerator == null) {
                try {
                    toneGenerator = new ToneGenerator(TONE_STREAM, TONE_VOLUME);
                    // The hardware volume keys then control the stream the tones play on.
                    activity.setVolumeControlStream(TONE_STREAM);
                } catch (RuntimeException e) {
                    // Construction can throw. playTone then returns without a sound.
                    toneGenerator = null;
                }
            }
        }
    }

    /**
     * Plays a DTMF tone for the duration specified by {@link #TONE_DURATION_MS}.
     */
    public void playTone(int tone) {
        if( ! toneEnabled ) return;
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audio.getRingerMode();
        // Silent and vibrate ringer modes suppress tones even when they are enabled.
        if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
                || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            return;
        }
        synchronized (lock) {
            if (toneGenerator == null)
            {
                return;
            }
            // Plays for TONE_DURATION_MS, 150 ms.
            toneGenerator.startTone(tone,TONE_DURATION_MS);
        }
    }
}
