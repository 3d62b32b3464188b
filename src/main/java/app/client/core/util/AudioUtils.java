package app.client.core.util;

import android.content.Context;
import android.media.AudioManager;

import com.brarotec.android.MainApplication;

/**
 * Audio routing helpers.
 */
public class AudioUtils {

	/** Ends any call routing: speaker and Bluetooth SCO off, audio mode back to normal. */
	public static void resetAudioRoute() {
		AudioManager am = (AudioManager) MainApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
		if (am == null)
			return;
		am.setSpeakerphoneOn(false);
		if (am.isBluetoothScoOn()) {
			am.setBluetoothScoOn(false);
			am.stopBluetoothSco();
		}
		am.setMode(AudioManager.MODE_NORMAL);
	}

	/** True when audio goes to a Bluetooth headset (SCO or A2DP). */
	@SuppressWarnings("deprecation")
	public static boolean isRoutedToBluetooth(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return am != null && (am.isBluetoothScoOn() || am.isBluetoothA2dpOn());
	}
}
