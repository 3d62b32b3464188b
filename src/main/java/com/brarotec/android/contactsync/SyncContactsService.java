/*
 * Runs one contact sync at a time as a started service, driven by intents whose op extra
 * schedules, starts, feeds or resets it. Scheduling posts DelayedSyncRunnable on the main-thread
 * handler, which starts a ContactSyncThread. The thread reads the phone's numbers, sends them to
 * the engine as request 51 and waits up to 30 seconds for the answer. That answer comes back as an
 * OP_SET_ONLINE intent, and handleIntent passes its list to the thread, which then rewrites the
 * app's profile rows and posts requestStop to the main thread. A schedule that arrives during a
 * sync sets rescheduleNeeded, so requestStop queues another sync instead of stopping the service.
 */
package com.brarotec.android.contactsync;

import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.brarotec.android.BraroTec;
import com.brarotec.android.StateHolder;
import com.brarotec.android.service.ServiceHelper;
import app.util.AppUtils;
import app.util.PhoneUtils;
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

	/**
	 * True from prepareSync until requestStop; while it is set, OP_SCHEDULE intents that ask for
	 * at most DEFAULT_DELAY_MS are dropped.
	 */
	boolean syncRequested = false;
	/**
	 * Set only by requestStop, so onDestroy can tell a stop after a finished sync from one imposed
	 * from outside.
	 */
	boolean stopRequested = false;
	ContactSyncThread syncThread = null;
	Handler handler = null;
	/**
	 * Set when a schedule arrives while the thread is alive; it blocks new timers in OP_SCHEDULE
	 * and makes requestStop rerun the sync.
	 */
	boolean rescheduleNeeded = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Bound to the main thread that runs onCreate, so every runnable posted here, including
		// requestStop from the sync thread, runs there.
		handler = new Handler();
		// Created here because the schedule and reset ops post or remove it, and onCreate runs
		// before the first start command.
		syncRunnable = new DelayedSyncRunnable(this);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// onStartCommand below replaces the default that would forward to onStart, so each intent
		// is handled only once.
		handleIntent(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleIntent(intent);
		// A sticky restart delivers a null intent, which handleIntent ignores.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		try {
			handler.removeCallbacks(syncRunnable);
		} catch (Exception e) {
		}
		// The service was stopped from outside while the thread may still be running, so the
		// thread is told to stop and no rerun is queued.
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
				// For example, once a sync has been requested, a 3000 ms request is ignored, while
				// a 60000 ms request still goes on to reset the timer.
				if (syncRequested && delay <= DEFAULT_DELAY_MS) {
					break;
				}
				// The running thread is left alone; its later requestStop turns the flag into a
				// fresh sync.
				if (syncThread != null && syncThread.isAlive()) {
					rescheduleNeeded = true;
					break;
				}
				if (rescheduleNeeded == false) {
					// Removing before posting restarts the countdown, so schedules that arrive
					// closer together than the delay keep pushing the sync back.
					handler.removeCallbacks(syncRunnable);
					handler.postDelayed(syncRunnable, delay);
				}
				break;
			case OP_START:
				// Starts at once and bypasses the timer; startSyncThread leaves a thread that is
				// already running alone.
				prepareSync();
				startSyncThread();
				break;
			case OP_SET_ONLINE:
				Hashtable<Long, Long> online = new Hashtable<Long, Long>();
				byte[] onlineArray = null;
				if (intent.hasExtra(EXTRA_SYNC_ONLINE)) {
					try {
						onlineArray = intent.getByteArrayExtra(EXTRA_SYNC_ONLINE);
						// Each 8-byte chunk is one entry and zero entries are skipped; an
						// exception ends parsing and keeps what was added so far.
						for (int index = 0; index < onlineArray.length; index += 8) {
							long value = AppUtils.bytesToLong(onlineArray, index, 8);
							if (value != 0) {
								// The top 14 bits encode how long ago the contact was last seen
								long minutes = (value >> 50) & 0x3fff;
								// With 0x2000 clear the whole field counts 2-minute steps; with
								// prefix bits 10 or 11 the low 12 bits count 20-minute steps or
								// days.
								if (minutes > 0) {
									if (0 == (minutes & 0x2000)) {
										// Field 5 gives 600, meaning 600 seconds ago; from here on
										// the variable holds seconds.
										minutes = minutes * 120;
									} else if (0x2000 == (minutes & 0x3000)) {
										// Field 0x2003 gives 3 * 1200 = 3600 seconds, one hour
										// ago.
										minutes = (minutes & 0xfff) * 60 * 20;
									} else {
										// Field 0x3002 gives 2 * 86400 = 172800 seconds, two days
										// ago.
										minutes = (minutes & 0xfff) * 60 * 60 * 24;
									}
									long offset = System.currentTimeMillis() - minutes * 1000;
									// Keeps the low 50 bits as the user id key.
									value = value & 0x3ffffffffffffL;
									online.put(value, offset);
								} else {
									// A zero field leaves the value equal to its id, and a
									// last-seen of 0 means no time was given.
									online.put(value, 0L);
								}
							}
						}
					} catch (Exception e) {
					}
					// When no byte array could be read, the extra is read as a long array of ids,
					// each with a last-seen of 0.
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
				// Only a running thread takes the list; otherwise the list is dropped.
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
					// setOnlineContacts turns null into an empty table, so a waiting thread wakes
					// and writeProfiles finds no online users.
					syncThread.setOnlineContacts(null);
				}
				break;
			case OP_RESET:
				// A stopped thread does not post its own requestStop, so the service stays up for
				// the sync posted below.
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
		// A call while a thread is alive does nothing.
		if (syncThread == null || syncThread.isAlive() == false) {
			syncThread = new ContactSyncThread(this);
			syncThread.start();
		}
	}

	public final void requestStop() {
		stopRequested = true;
		syncRequested = false;
		if (rescheduleNeeded) {
			// A rerun is pending, so StopSyncRunnable schedules another sync after 500 ms and the
			// service stays up.
			handler.postDelayed(new StopSyncRunnable(this), 500);
		} else {
			this.stopSelf();
		}
	}

	/** Runs the scheduled sync. */
	static class DelayedSyncRunnable implements Runnable {
		private final SyncContactsService service;

		DelayedSyncRunnable(SyncContactsService service) {
			this.service = service;
		}

		public void run() {
			service.prepareSync();
			service.startSyncThread();
		}
	}

	/** A sync was asked for while one ran: it runs again once this one stopped. */
	static class StopSyncRunnable implements Runnable {
		private final SyncContactsService service;

		StopSyncRunnable(SyncContactsService service) {
			this.service = service;
		}

		public void run() {
			// Clearing the flag lets later OP_SCHEDULE intents set timers again.
			service.rescheduleNeeded = false;
			service.handler.postDelayed(service.syncRunnable, DEFAULT_DELAY_MS);
		}
	}

	/**
	 * Sends the phone's contact numbers (international form) to the engine (add contacts op),
	 * then waits for the online users among them (OP_SET_ONLINE) and stops the service.
	 */
	static class ContactSyncThread extends Thread {
		static final long ONLINE_WAIT_MS = 30000;
		private final SyncContactsService service;
		/**
		 * Volatile because run reads it outside the lock, for example in the cursor loop.
		 */
		private volatile boolean stopped = false;
		/**
		 * Stays null until setOnlineContacts runs; it is guarded by this thread object's monitor,
		 * which run waits on.
		 */
		private Hashtable<Long, Long> online = null;

		ContactSyncThread(SyncContactsService service) {
			super("ContactSync");
			this.service = service;
		}

		public void run() {
			String countryCode = ((BraroTec) service.getApplication()).getRms().getCountryCode();
			java.util.LinkedHashSet<Long> numbers = new java.util.LinkedHashSet<Long>();
			// number -> its phone row: number, row id, contact name
			Hashtable<Long, String[]> phoneRows = new Hashtable<Long, String[]>();
			boolean readFailed = false;
			Cursor c = null;
			try {
				c = service.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone._ID,
								ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}, null, null, null);
				// A stop during a long read ends the read early.
				while (c != null && c.moveToNext() && !stopped) {
					long n = AppUtils.toNumberId(PhoneUtils.normalizeNumber(c.getString(0), countryCode));
					if (n > 0) {
						numbers.add(n);
						// When a number appears on several rows, the last row read wins.
						phoneRows.put(n, new String[] {c.getString(0), c.getString(1), c.getString(2)});
					}
				}
			} catch (Exception e) {
				// A failed read sends nothing and leaves the known contacts unchanged.
				readFailed = true;
			} finally {
				if (c != null) {
					c.close();
				}
			}
			long[] phones = new long[numbers.size()];
			int i = 0;
			for (Long n : numbers) {
				phones[i++] = n;
			}
			// Known contacts are replaced only after a complete read, even when that read found no
			// numbers.
			if (!readFailed) {
				ContactSyncManager.setKnownContacts(phones);
			}
			ServiceHelper helper = StateHolder.getServiceHelper();
			if (!stopped && !readFailed && phones.length > 0 && helper != null) {
				android.os.Bundle params = new android.os.Bundle();
				params.putLongArray("phones", phones);
				params.putInt("count", phones.length);
				// The engine's answer to request 51 comes back through JNIToJavaInterface's
				// dispatcher as OP_SET_ONLINE.
				helper.execute(51, params);
				synchronized (this) {
					long end = System.currentTimeMillis() + ONLINE_WAIT_MS;
					// The loop guards against early wake-ups and ends on a stop, on a list
					// arriving, or after 30 seconds.
					while (!stopped && online == null && System.currentTimeMillis() < end) {
						try {
							// Waits at least 1 ms, because wait(0) would wait with no time limit.
							wait(Math.max(1, end - System.currentTimeMillis()));
						} catch (InterruptedException e) {
							break;
						}
					}
				}
			}
			// After a timeout, online is still null and the profile rows are left as they were.
			if (!stopped && online != null) {
				writeProfiles(phoneRows);
			}
			// After stopSync (from onDestroy or OP_RESET) no requestStop is posted.
			if (!stopped) {
				service.handler.post(new Runnable() {
					public void run() {
						service.requestStop();
					}
				});
			}
		}

		/** The engine's online users (user id -> last seen ms); null: the list is complete. */
		synchronized void setOnlineContacts(Hashtable<Long, Long> contacts) {
			ContactSyncManager.setOnlineContacts(contacts);
			// A null list becomes an empty table, so the waiting run loop sees an answer.
			online = (contacts == null) ? new Hashtable<Long, Long>() : contacts;
			notifyAll();
		}

		synchronized void stopSync() {
			// Also wakes a waiting run so it can exit before the 30-second timeout.
			stopped = true;
			notifyAll();
		}

		/**
		 * Keeps one profile row per online user, each on its own raw contact of the app's account
		 * with the contact's name: new users get one, rows of users no longer online go.
		 */
		void writeProfiles(Hashtable<Long, String[]> phoneRows) {
			// As a sync adapter caller, deleted raw contacts are removed outright rather than only
			// flagged as deleted.
			Uri raw = RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
			Uri data = Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
			java.util.ArrayList<ContentProviderOperation> ops = new java.util.ArrayList<ContentProviderOperation>();
			java.util.HashSet<Long> written = new java.util.HashSet<Long>();
			try {
				Cursor c = service.getContentResolver().query(data, new String[] {Data.DATA2, Data.RAW_CONTACT_ID},
						Data.MIMETYPE + " = ?", new String[] {"vnd.android.cursor.item/vnd.brarotec.profile"}, null);
				while (c.moveToNext()) {
					long user = AppUtils.parseId(c.getString(0));
					// A row for a user who is still online is kept and remembered, so it is not
					// inserted again.
					if (online.containsKey(user)) {
						written.add(user);
					} else {
						ops.add(ContentProviderOperation.newDelete(raw).withSelection(RawContacts._ID + " = ?",
								new String[] {c.getString(1)}).build());
					}
				}
				c.close();
				// User ids are looked up as number ids in phoneRows, so only users matching a
				// synced number get a row.
				for (Long user : online.keySet()) {
					String[] phone = phoneRows.get(user);
					if (phone != null && !written.contains(user)) {
						// Index of the raw contact insert, which the two data inserts refer back
						// to for their raw contact id.
						int rawIndex = ops.size();
						ops.add(ContentProviderOperation.newInsert(raw).withValue(RawContacts.ACCOUNT_NAME, "BraroTec")
								.withValue(RawContacts.ACCOUNT_TYPE, "com.brarotec.android").build());
						ops.add(ContentProviderOperation.newInsert(data).withValueBackReference(Data.RAW_CONTACT_ID, rawIndex)
								.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
								.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, phone[2]).build());
						ops.add(ContentProviderOperation.newInsert(data).withValueBackReference(Data.RAW_CONTACT_ID, rawIndex)
								.withValue(Data.MIMETYPE, "vnd.android.cursor.item/vnd.brarotec.profile").withValue(Data.DATA1, phone[0])
								.withValue(Data.DATA2, Long.toString(user)).withValue(Data.DATA3, "0").withValue(Data.DATA4, phone[1])
								.withValue(Data.DATA5, ContactSyncManager.getInteractionCount(user, true)).build());
					}
				}
				// Any exception, including a failed batch, ends writeProfiles with no retry.
				if (!ops.isEmpty()) {
					service.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
				}
			} catch (Exception e) {
			}
		}
	}
}
