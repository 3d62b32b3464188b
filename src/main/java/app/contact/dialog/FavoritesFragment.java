/*
 * Shows the favorite contacts sent by the API as a MatrixCursor list with one row for each
 * non-empty phone number. When contacts change, a cursor without photos is built and shown at
 * once, and a background thread then builds a second cursor with device-contact photos and passes
 * it to the handler, which shows it and makes it current. If the fragment already holds a cursor
 * when its activity is created, that cursor is shown again instead of registering with the API,
 * and becoming visible calls the API's login.
 */
package app.contact.dialog;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.util.Logger;
import app.contacts.ContactsManager;
import com.brarotec.android.brarotec.BraroTecAPI;

import java.util.Map;

/**
 * Shows favourite contacts delivered by BraroTecAPI, first without photos and then with photos from
 * device contacts.
 */
public class FavoritesFragment extends ContactListFragment2 implements BraroTecAPI.ContactsReceiver {
	public static final String TABNAME = "Favorites";

	public FavoritesFragment() {
		this.searchEnabled = false;
		this.mimeType = "vnd.android.cursor.item/vnd.com.brarotec.favorites";
		this.TAG = "FavoritesFragment";

		emptyMessage = "No Favorites Found. To add a favorite contact, tap on the contact you wish to add as a favorite and check the favorite button.";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (favoritesCursor == null) {
			if (BraroTecAPI.getInstance() == null)
				return;
			BraroTecAPI.getInstance().add_contact_receiver(this);
		} else
			showCursor(favoritesCursor);
	}


	public MatrixCursor favoritesCursor = null;
	public MatrixCursor pendingCursor = null;

	/**
	 * A no-argument Handler is bound to the looper of the thread that constructs the fragment, so
	 * handleMessage runs there and not on the photo thread.
	 */
	public FavoritesHandler handler = new FavoritesHandler();

	public class FavoritesHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Every message is treated alike: the cursor left by the photo thread is shown and
			// becomes the current one.
			FavoritesFragment.this.showCursor(FavoritesFragment.this.pendingCursor);
			FavoritesFragment.this.favoritesCursor = FavoritesFragment.this.pendingCursor;
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser) {
			if (BraroTecAPI.getInstance() == null)
				return;
			BraroTecAPI.getInstance().login(0, 120, null);
		}
	}

	@Override
	public void onContactsChanged(final Map<Long, BraroTecAPI.ContactInfo> contacts) {
		if (contacts == null) {
			return;
		}

		MatrixCursor cursor = buildCursor(contacts, false);

		if (cursor == null) {
			return;
		}

		showCursor(cursor);

		favoritesCursor = cursor;

		// Build the cursor again in the background, this time with contact photos
		Thread t = new Thread(new Runnable() {
			public void run() {
				pendingCursor = buildCursor(contacts, true);
				handler.obtainMessage();
				handler.sendEmptyMessage(0);
			}
		});
		t.start();
	}

	/**
	 * Row values follow the order of ContactColumns.COLUMNS. After eight writes col is 8, so col-3
	 * is the photo-uri slot (5) and col-2 is the photo-id slot (6), both filled only when a device
	 * record was found.
	 */
	private void addPhoneRow(MatrixCursor cursor, BraroTecAPI.ContactInfo contact, String phone, int phoneType, ContactsManager.ContactRecord record) {
		if (TextUtils.isEmpty(phone))
			return;
		Logger.builder("Adding ").append(contact.name).append(" ").append(phone).toString();

		Object[] row = new Object[ContactColumns.COLUMNS.length];

		int col = 0;
		String lookupKey = "";
		String number = Logger.concat("+",phone);
		String photoUri = null;
		int photoId = 0;
		String name = contact.name;

		row[col++] = contact.id;                  // contact ID
		row[col++] = lookupKey;                 // contact lookup key
		row[col++] = contact.name;              // contact name
		row[col++] = number;						// destination number
		row[col++] = phoneType;					// phone type

		row[col++] = photoUri;                  // photo uri
		row[col++] = photoId;                   // photo id
		row[col++] = name;

		if (record != null) {
			row[col-3] = record.photoUri;
			row[col-2] = record.photoId;
		}

		cursor.addRow(row);
	}

	/**
	 * Synchronized so that the photo build on the background thread and a build on the main thread
	 * never run at the same time on one fragment.
	 */
	private synchronized MatrixCursor buildCursor(final Map<Long, BraroTecAPI.ContactInfo> contacts, boolean doPhotos) {
		if (contacts == null)
			return null;

		MatrixCursor cursor = new MatrixCursor(ContactColumns.COLUMNS);

		ContactsManager.ContactRecord cmRecord;

		for (final Map.Entry<Long, BraroTecAPI.ContactInfo> contactItem : contacts.entrySet()) {
			BraroTecAPI.ContactInfo contact = contactItem.getValue();
			if (contact == null) {
				continue;
			}

			int phoneCount = contact.c.length;
			cmRecord = null;

			// While no record has been found, each later phone is tried in turn, so rows added
			// before a match have no photo; a failed lookup is swallowed and the row is still
			// added.
			for (int i = 0; i < phoneCount; ++i) {
				if (TextUtils.isEmpty(contact.c[i].phone))
					continue;
				// Look up the device contact of this number once per contact, for its photo
				if (doPhotos && cmRecord == null) {
					try {
						cmRecord = ContactsManager.findContactBySuffix(contact.c[i].phone);
					} catch (Exception ex) {
					}
				}
				addPhoneRow(cursor, contact, contact.c[i].phone, contact.c[i].type, cmRecord);
			}
		}
		return cursor;
	}
}
