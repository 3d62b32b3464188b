package app.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.brarotec.android.R;

/**
 * Shows the server's notifications (login replies and push messages).
 */
public class NotificationHelper {

	public static final String CHANNEL_ID = "notices";
	public static final int NOTIFICATION_ID = 1001;

	/**
	 * Posts a notification with the title, text and sub text. Tapping it opens the action when it
	 * is a web address, else the app.
	 */
	public static void showNotification(Context context, String action, String title, String content, String subcontent) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null || (TextUtils.isEmpty(title) && TextUtils.isEmpty(content)))
			return;
		if (Build.VERSION.SDK_INT >= 26)
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notices", NotificationManager.IMPORTANCE_DEFAULT));

		Intent intent;
		if (action != null && (action.startsWith("http://") || action.startsWith("https://")))
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
		else
			intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (intent == null)
			intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(content)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(content))
				.setContentIntent(pending)
				.setAutoCancel(true);
		if (!TextUtils.isEmpty(subcontent))
			builder.setSubText(subcontent);
		nm.notify(NOTIFICATION_ID, builder.build());
	}
}
