package com.brarotec.android.contactsync;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.brarotec.android.BraroTec;
import com.brarotec.android.utils.AppUtils;
import com.brarotec.android.utils.StartupHelper;

import java.util.Hashtable;

public class SyncContactsService extends Service {

	public static final int OP_SCHEDULE = 0;
	public static final int OP_START = 1;
	public static final int OP_SET_ONLINE = 2;
	public static final int OP_SET_DONE = 3;
	public static final int OP_RESET = 4;
	public static final String EXTRA_SYNC_OP = "syncOp";
	public static final String EXTRA_SYNC_DELAY = "syncDelay";
	public static final String EXTRA_SYNC_ONLINE = "syncOnline";
	public static final String EXTRA_SYNC_DONE = "syncDone";
	public static final int DEFAULT_DELAY_MS = 5000;

	boolean syncRequested = false;
	boolean stopRequested = false;
	ContactSyncThread syncThread = null;
	Handler handler = null;
	boolean rescheduleNeeded = false;

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
		syncRunnable = new DelayedSyncRunnable(this);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handleIntent(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleIntent(intent);
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		try {
			handler.removeCallbacks(syncRunnable);
		} catch (Exception e) {
		}
		if (stopRequested == false) {
			rescheduleNeeded = false;
			if (syncThread != null && syncThread.isAlive()) {
				syncThread.stopSync();
			}		
		}
		super.onDestroy();
	}

	private Runnable syncRunnable = null;

	@SuppressWarnings("unchecked")
	private void handleIntent(Intent intent) {
		if (intent != null) {
			int op = intent.getIntExtra(EXTRA_SYNC_OP, OP_SCHEDULE);
			switch (op) {
			case OP_SCHEDULE:
				int delay = intent.getIntExtra(EXTRA_SYNC_DELAY, DEFAULT_DELAY_MS);
				if (syncRequested && delay <= DEFAULT_DELAY_MS) {
					break;
				}
				if (syncThread != null && syncThread.isAlive()) {
					rescheduleNeeded = true;
					break;
				}
				if (rescheduleNeeded == false) {
					handler.removeCallbacks(syncRunnable);
					handler.postDelayed(syncRunnable, delay);
				}
				break;
			case OP_SET_ONLINE:
				Hashtable<Long, Long> online = new Hashtable<Long, Long>();
				byte[] onlineArray = null;
				if (intent.hasExtra(EXTRA_SYNC_ONLINE)) {
					try {
						onlineArray = intent.getByteArrayExtra(EXTRA_SYNC_ONLINE);
						for (int index = 0; index < onlineArray.length; index += 8) {
							long value = AppUtils.bytesToLong(onlineArray, index, 8);
							if (value != 0) {
								// The top 14 bits encode how long ago the contact was last seen
								long minutes = (value >> 50) & 0x3fff;
								if (minutes > 0) {
									if (0 == (minutes & 0x2000)) {
										minutes = minutes * 120;
									} else if (0x2000 == (minutes & 0x3000)) {
										minutes = (minutes & 0xfff) * 60 * 20;
									} else {
										minutes = (minutes & 0xfff) * 60 * 60 * 24;
									}
									long offset = System.currentTimeMillis() - minutes * 1000;
									value = value & 0x3ffffffffffffL;
									online.put(value, offset);
								} else {
									online.put(value, 0L);
								}
							}
						}
					} catch (Exception e) {
					}
					if (onlineArray == null) {
						try {
							long longArray[] = intent.getLongArrayExtra(EXTRA_SYNC_ONLINE);
							for (int i = 0; i < longArray.length; i++) {
							  online.put(longArray[i], 0l);
							}
						} catch (Exception e) {
						}
					}
				}
				boolean done = false;
				if (intent.hasExtra(EXTRA_SYNC_DONE)) {
					done = intent.getBooleanExtra(EXTRA_SYNC_DONE, false);
				}
				if (syncThread != null && syncThread.isAlive()) {
					syncThread.setOnlineContacts(online);
				}
				break;
			case OP_SET_DONE:
				long []contacts = null;
				boolean online_updates = false;
				if (intent.hasExtra(EXTRA_SYNC_ONLINE)) {
					contacts = intent.getLongArrayExtra(EXTRA_SYNC_ONLINE);
				}
				if (intent.hasExtra(EXTRA_SYNC_DONE)) {
					online_updates = intent.getBooleanExtra(EXTRA_SYNC_DONE, false);
				}
				if (syncThread != null && syncThread.isAlive()) {
					syncThread.setOnlineContacts(null);
				}
				break;
			case OP_RESET:
				if (syncThread != null && syncThread.isAlive()) {
					syncThread.stopSync();
				}
				handler.removeCallbacks(syncRunnable);
				StartupHelper.getInstance(getApplicationContext()).resetContactSync(((BraroTec) getApplication()).getRms().getUID());
				handler.postDelayed(syncRunnable, DEFAULT_DELAY_MS);
				break;
			}
		}
	}

	private void prepareSync() {
		syncRequested = true;
		stopRequested = false;
		rescheduleNeeded = false;
	}

	@Override
	public IBinder onBind(Intent arg) {
		return null;
	}

	private void startSyncThread() {
		if (syncThread == null || syncThread.isAlive() == false) {
			new ContactSyncStarter(this).start();
		}
	}

	public final void requestStop() {
		stopRequested = true;
		syncRequested = false;
		if (rescheduleNeeded) {
			handler.postDelayed(new StopSyncRunnable(this), 500);
		} else {
			this.stopSelf();
		}
	}
}
