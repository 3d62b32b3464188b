package app.toast;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.brarotec.android.MainApplication;

/**
 * Shows toasts posted from any thread (UiManager.postToastMessage) on its own looper.
 */
public class ToastHandler extends Handler {

	/** Message what: show obj (a String) as a short toast. */
	public static final int SHOW_TOAST = 2;

	public final MainApplication app;

	public ToastHandler(MainApplication app, Looper looper) {
		super(looper);
		this.app = app;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == SHOW_TOAST && msg.obj != null)
			Toast.makeText(app, msg.obj.toString(), Toast.LENGTH_SHORT).show();
	}
}
