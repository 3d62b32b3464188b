/*
 * Shows one contact's name, photo, mapping status and phone numbers, and turns taps into calls,
 * messages, invites or shares. onCreate resolves the contact id from the intent extra or data URI,
 * may replace it with the contact mapped to a profile number, and registers a ContactObserver.
 * Each onResume runs loadPhones, which queries the numbers, recomputes the status through
 * updateContactStatus, and shows either a per-number list or, for exactly one number, an action
 * list. Each onPause runs releasePhones to close that cursor. The observer repeats release and
 * load while resumed, and the home button sends all normalized numbers to UiManager.
 */
package com.brarotec.android;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brarotec.android.contactsync.ContactSyncManager;
import app.config.UiManager;
import app.util.AppUtils;
import app.util.PhoneUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactInfoActivity extends BraroTecBaseUiActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Intent extra key for the contact id as a long; onCreate and refreshContactId may rewrite it
	 * so that loadPhones reads the mapped id.
	 */
	public static String contactIdExtra = "contactid";

	/**
	 * Created and registered only when onCreate found the contact, so onDestroy unregisters it
	 * only when it is non-null.
	 */
	private ContactObserver contactObserver = null;

	// holds a reference to the phone list cursor
	Cursor phoneCursor = null;

	/**
	 * True between onResume and onPause; ContactObserver reloads only while it is set, because
	 * onResume reloads on its own.
	 */
	private boolean resumed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setScreenId(20);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

		// first update sync status
		Bundle extras = getIntent().getExtras();
		Long contactId = null;

		try {
			// Bundle.getLong yields 0 when the key is absent, so a bundle without the key still
			// gives id 0 here; the second read below checks containsKey instead.
			contactId = (extras == null) ? null : extras.getLong(contactIdExtra);
		} catch (Exception e) {
		}

		// first let's validate whether the contact has a phone number
		if (contactId != null) {
			Cursor raw_contact = null;

			String[] raw_projection = new String[] { ContactsContract.Contacts.HAS_PHONE_NUMBER };
			Uri contactIdUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
			// Reads only HAS_PHONE_NUMBER for the contact row, to decide whether the
			// profile-number lookup below is needed.
			raw_contact = getContentResolver().query(contactIdUri, raw_projection, null, null, null);

			if (raw_contact.moveToFirst()) {
				boolean validContact = false;

				// check if we have any phone number ?
				if (1 == raw_contact.getInt(raw_contact
						.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) {
					validContact = true;
				}

				if (!raw_contact.isClosed())
					raw_contact.close();

				// A contact without a phone number may still carry a profile data row; its number
				// is used to find the contact that owns that number.
				if (!validContact) {
					Uri phoneUri = ContactsContract.Data.CONTENT_URI.buildUpon()
							.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
							.build();

					final String[] PHONE_LOOKUP_PROJECTION = new String[] {
							ContactsContract.CommonDataKinds.Phone.NUMBER, };

					final String PHONE_CLAUSE = ContactsContract.Data.MIMETYPE + " = ?"
							+ " AND " + ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";

					final String[] PHONE_ARGS = new String[] {
							"vnd.android.cursor.item/vnd.brarotec.profile",
							contactId.toString() };

					Cursor c = getContentResolver().query(phoneUri, PHONE_LOOKUP_PROJECTION,
							PHONE_CLAUSE, PHONE_ARGS, null);

					// Only the first matching profile row is used.
					if (c.moveToNext()) {
						String phoneNumber = c.getString(c
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

						c.close();

						// get the contact details mapped to this number
						ContentValues realContactDetails = PhoneUtils.lookupContact(this,
								phoneNumber, null);

						// The intent is rewritten only when the lookup found a different id, so
						// the re-read below and every later loadPhones use the mapped contact.
						if (realContactDetails.containsKey("id")
								&& (!contactId.equals(realContactDetails.getAsLong("id")))) {
							// now we have to update contact ID
							contactId = realContactDetails.getAsLong("id");
							Intent intent = getIntent();
							intent.putExtra(contactIdExtra, contactId);
							setIntent(intent);
						}

					} else {
						if (!c.isClosed())
							c.close();
					}
				}
			} else {
				if (!raw_contact.isClosed())
					raw_contact.close();
			}
		}

		// Extras are read again because the block above may have replaced the id; containsKey
		// makes a missing key null rather than 0.
		extras = getIntent().getExtras();
		Uri data = getIntent().getData();
		Cursor cur = null;

		try {
			contactId = (extras == null || !extras.containsKey(contactIdExtra)) ? null : extras.getLong(contactIdExtra);
		} catch (Exception e) {
			contactId = null;
		}

		// The id extra takes precedence over the data URI; with neither, cur stays null and the
		// activity finishes.
		if (contactId != null || data != null) {
			String[] projection = new String[] { ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.Contacts.HAS_PHONE_NUMBER };

			if (contactId != null) {
				String contactIdData[] = new String[] { contactId.toString() };
				cur = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, projection, "_id = ?",
						contactIdData, null);
			} else {
				if (data != null) {
					// A null projection returns all columns, which is needed because _ID is read
					// from this cursor when no id extra was given.
					cur = getContentResolver().query(data, null, null, null, null);
				}
			}
		}

		// moveToFirst fails for a contact that no longer exists, which also leads to finish.
		if (cur != null && cur.moveToFirst()) {
			if (contactId == null) {
				contactId = cur.getLong(cur.getColumnIndex(ContactsContract.Contacts._ID));
			}

			String displayName = cur.getString(cur
					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

			if (!cur.isClosed())
				cur.close();

			setContentView(R.layout.contactinfo_layout);

			TextView dispNameTv = (TextView) findViewById(R.id.ci_contact_label);
			dispNameTv.setText(displayName);

			ImageView img = (ImageView) findViewById(R.id.ci_contact_image);

			Button tempBtn = (Button) findViewById(R.id.homeButton);
			tempBtn.setOnClickListener(this);

			// A photo is looked up only for positive ids.
			if (contactId > 0) {
				// use the contact's photo if there is one
				Drawable contactPic = PhoneUtils.getContactPhoto(this, contactId);

				if (contactPic != null) {
					img.setImageDrawable(contactPic);
				}
			}

			// The observer watches the contact URI together with its descendants, so edits to the
			// contact trigger a reload.
			contactObserver = new ContactObserver(this, new Handler());
			Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
			getContentResolver().registerContentObserver(contactUri, true, contactObserver);
		} else {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}

			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		// Numbers are loaded on every resume because releasePhones closes the cursor on every
		// pause.
		loadPhones();
	}

	/**
	 * Loads the contact's numbers and binds them to the list, reusing an existing
	 * ContactPhoneAdapter when there is one; any exception is swallowed and leaves the list as it
	 * was.
	 */
	private void loadPhones() {
		try {
			ListView listView = (ListView) this.findViewById(android.R.id.list);
			BaseAdapter providedAdapter = (BaseAdapter) listView.getAdapter();

			// get contact from intent
			Long contactId = null;
			Bundle extras = getIntent().getExtras();
			Uri data = getIntent().getData();
			try {
				contactId = (extras == null || !extras.containsKey(contactIdExtra)) ? null : extras.getLong(contactIdExtra);
			} catch (Exception e) {
			}

			// Falls back to the id at the end of the data URI, because onCreate also accepts a
			// contact URI without the extra.
			if (contactId == null && data != null) {
				contactId = ContentUris.parseId(data);
			}

			Cursor cur = null;

			String[] PHONES_PROJECTION = new String[] { ContactsContract.CommonDataKinds.Phone._ID,
					ContactsContract.CommonDataKinds.Phone.NUMBER,
					ContactsContract.CommonDataKinds.Phone.TYPE,
					ContactsContract.CommonDataKinds.Phone.LABEL, };

			String PHONE_CLAUSE = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";

			String[] PHONE_ARGS = new String[] { contactId.toString() };
			cur = this.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONES_PROJECTION,
					PHONE_CLAUSE, PHONE_ARGS, null);

			// The status is computed from the same cursor before binding; updateContactStatus
			// rewinds it to before the first row so the adapter starts from the beginning.
			updateContactStatus(cur);

			// Set only once, so later reloads keep the same listener.
			if (listView.getOnItemClickListener() == null)
				listView.setOnItemClickListener(this);

			ContactPhoneAdapter contactAdapter = null;
			if (null != providedAdapter && providedAdapter instanceof ContactPhoneAdapter
					&& providedAdapter != null) {
				contactAdapter = (ContactPhoneAdapter) providedAdapter;
			}

			// if there is only one number, show the action list instead
			if (1 == cur.getCount()) {
				cur.moveToFirst();

				String phoneNumber = cur.getString(cur
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				int phoneType = cur.getInt(cur
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

				String label = getString(R.string.contactinfo_action_call);
				List<ContactActionItem> actionList = new ArrayList<ContactActionItem>();
				ContactActionItem oganItem = new ContactActionItem(R.drawable.icn_call, label,
						true, true);
				oganItem.number = phoneNumber;
				oganItem.typeLabel = ContactPhoneAdapter.getTypeLabel(phoneType);
				actionList.add(oganItem);

				if (!PhoneUtils.isBraroTecNumber(phoneNumber)) {
					label = getString(R.string.contactinfo_action_message);
					oganItem = new ContactActionItem(R.drawable.icn_send_message, label, true,
							false);
					oganItem.number = phoneNumber;
					oganItem.typeLabel = ContactPhoneAdapter.getTypeLabel(phoneType);
					actionList.add(oganItem);

					label = getString(R.string.contactinfo_action_invite);
					oganItem = new ContactActionItem(R.drawable.icn_invite, label, true, false, true);
					oganItem.number = phoneNumber;
					oganItem.typeLabel = ContactPhoneAdapter.getTypeLabel(phoneType);
					actionList.add(oganItem);
				}

				label = getString(R.string.contactinfo_action_share);
				oganItem = new ContactActionItem(R.drawable.icn_share, label, false, false);
				oganItem.number = phoneNumber;
				oganItem.typeLabel = ContactPhoneAdapter.getTypeLabel(phoneType);
				actionList.add(oganItem);

				ContactListAdapter adapter = new ContactListAdapter(this, actionList);
				listView.setAdapter(adapter);

				// ContactListAdapter does not hold the cursor, so it is kept here for
				// releasePhones and the home button, which use and close it.
				phoneCursor = cur;
				return;
			} else if (null == contactAdapter) {
				// With zero or several numbers and no ContactPhoneAdapter yet, a new one is
				// created and owns the cursor from then on.
				ContactPhoneAdapter adapter = new ContactPhoneAdapter(this,
						R.layout.contactinfo_call_item, cur, new String[] {
								ContactsContract.CommonDataKinds.Phone.NUMBER,
								ContactsContract.CommonDataKinds.Phone.TYPE }, new int[] { R.id.number,
								R.id.type }, rms);

				listView.setAdapter(adapter);
			} else {
				// CursorAdapter.changeCursor closes the adapter's previous cursor, so each reload
				// replaces the old one without leaving it open.
				contactAdapter.changeCursor(cur);
			}

		} catch (Exception ex) {
		}

		return;
	}

	protected void onPause() {
		resumed = false;
		releasePhones();
		super.onPause();
	}

	/**
	 * Closes whichever cursor the current list uses: the ContactPhoneAdapter's own cursor, or
	 * phoneCursor for the action list. The reference is detached first, so later readers see null
	 * rather than a closed cursor.
	 */
	private void releasePhones() {
		Cursor oldCursor = null;

		try {
			ListView listView = (ListView) findViewById(android.R.id.list);

			if (listView.getAdapter() instanceof ContactPhoneAdapter) {
				// cursor ownership lies with the adapter. Release it
				// in onPause and acquire again in onResume!
				ContactPhoneAdapter adapter = (ContactPhoneAdapter) listView.getAdapter();
				if (adapter != null) {
					oldCursor = adapter.getCursor();
					adapter.changeCursor(null);
				}
			} else {
				oldCursor = phoneCursor;
				phoneCursor = null;
			}

			// The isClosed check avoids a second close, because changeCursor(null) may already
			// have closed it.
			if (oldCursor != null && !oldCursor.isClosed()) {
				oldCursor.close();
			}
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onDestroy() {
		if (contactObserver != null)
			getContentResolver().unregisterContentObserver(contactObserver);
		super.onDestroy();
	}

	/**
	 * Update the contact sync status image and text.
	 */
	private void updateContactStatus(Cursor phones) {
		// numbersCount becomes 1 only when a number with a zero count is met; brarotecCount counts
		// numbers with a positive count; maxDialsCount keeps the largest count, starting at -1.
		int numbersCount = 0;
		int brarotecCount = 0;
		long maxDialsCount = -1;
		// When an interaction cache exists, counts come from ContactSyncManager by number hash;
		// otherwise each number's count is read from DATA5 of its profile data row.
		boolean contactSyncStopped = ContactSyncManager.getInteractionCache() == null ? false
				: true;

		Uri phoneUri = ContactsContract.Data.CONTENT_URI
				.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,
						"true").build();

		final String[] PHONE_LOOKUP_PROJECTION = new String[] {
				ContactsContract.Data.CONTACT_ID,
				ContactsContract.Data.DATA1, ContactsContract.Data.DATA2,
				ContactsContract.Data.DATA5, };

		final String PHONE_CLAUSE = ContactsContract.Data.MIMETYPE + " = ?"
				+ " AND " + ContactsContract.Data.DATA4 + " = ?";

		// The second argument is filled in for each number with that row's _ID before each query,
		// and is matched against DATA4.
		final String[] PHONE_ARGS = new String[] {
				"vnd.android.cursor.item/vnd.brarotec.profile", "" };
		Cursor c = null;
		// Each number is normalized with the stored country code and then hashed to key the cache
		// lookup.
		String homezone = this.rms.getCountryCode();

		// Rewinds to before the first row so the loop sees every number, wherever the cursor was
		// left.
		if (!phones.isClosed()) {
			phones.moveToPosition(-1);
		}

		while ((!phones.isClosed()) && (phones.moveToNext())) {
			String rawNumber = phones.getString(phones
					.getColumnIndex(ContactsContract.Data.DATA1));
			long rawContactId = phones.getLong(phones
					.getColumnIndex(ContactsContract.Data._ID));

			long phoneNumberIdentityHash = AppUtils.getNumberHash(PhoneUtils
					.normalizeNumber(rawNumber, homezone));

			// -1 means no count was found; it marks the number as neither mapped nor unmapped.
			long interactionCount = -1;

			if (contactSyncStopped) {
				interactionCount = ContactSyncManager
						.getInteractionCount(phoneNumberIdentityHash, true);
			} else {
				PHONE_ARGS[1] = Long.toString(rawContactId);

				c = getContentResolver().query(phoneUri,
						PHONE_LOOKUP_PROJECTION, PHONE_CLAUSE, PHONE_ARGS,
						null);

				try {
					if (c != null && c.moveToFirst()) {
						interactionCount = c.getLong(c
								.getColumnIndex(ContactsContract.Data.DATA5));
					}
				} catch (Exception e) {
					// lookup failed: go on with the next number
					android.util.Log.w("ContactInfoActivity", "profile lookup failed", e);
					// The finally block still closes the cursor before the loop continues with the
					// next number.
					continue;
				} finally {
					if (c != null) {
						c.close();
						c = null;
					}
				}
			}

			// A zero count ends the scan at once and forces the gray unmapped status even if
			// earlier numbers were mapped. For example, counts 4, 0, 9 give gray, while counts 4,
			// -1, 9 give green showing 9.
			if (interactionCount == 0) {
				// an unmapped number decides the status
				numbersCount++;
				break;
			}

			if (interactionCount > 0) {
				// contact is mapped
				brarotecCount++;
			}

			if (interactionCount > maxDialsCount) {
				// to find the phone number with maximum interactions
				maxDialsCount = interactionCount;
			}
		} // while

		// Rewinds again so the adapter that binds this cursor afterwards starts at the first row.
		phones.moveToPosition(-1);

		ImageView statusImage = (ImageView) findViewById(R.id.ci_contact_image);
		TextView statusText = (TextView) findViewById(R.id.ci_contact_op_text);

		if (numbersCount > 0) {
			statusImage.setBackgroundResource(R.drawable.contact_detail_gray_box);
			statusText.setText(R.string.contactinfo_synconliteunmapped);
		} else {
			if (brarotecCount > 0) {
				statusImage.setBackgroundResource(R.drawable.contact_detail_green_box);
				statusText.setText(getString(R.string.contactinfo_synconlitemapped) + " "
						+ AppUtils.formatCount(maxDialsCount, false));
			} else {
				// Reached when every number gave -1, or when the contact has no numbers at all.
				statusImage.setBackgroundResource(R.drawable.contact_detail_red_box);
				statusText.setText("Not a Callwave user");
			}
		}
	}

	@Override
	public void onClick(View btn) {
		// Only the home button is handled here; list rows go through onItemClick.
		if (btn instanceof Button) {
			if (btn.getId() == R.id.homeButton) {
				Cursor cur = null;
				ContactPhoneAdapter adapter = null;
				ContactListAdapter oldAdapter = null;

				ListView listView = (ListView) findViewById(android.R.id.list);

				if (listView.getAdapter() instanceof ContactPhoneAdapter) {
					adapter = (ContactPhoneAdapter) listView.getAdapter();
					cur = adapter.getCursor();
				} else {
					oldAdapter = (ContactListAdapter) listView.getAdapter();
					cur = phoneCursor;
				}

				// Returns quietly when the list has no adapter, no cursor or a closed cursor, as
				// happens after releasePhones has run on pause.
				if (adapter == null && oldAdapter == null) {
					return; // we dont have view onscreen ready
				} else if (cur == null) {
					return; // no data to display
				} else if (cur.isClosed()) {
					return; // probably already cleaned up
				}

				// collect all numbers
				int currentPosition = cur.getPosition();
				String phoneList = "";
				String strCntCode = rms.getCountryCode();

				// Builds a comma-separated list of normalized numbers with no trailing comma: two
				// rows give first,second.
				synchronized (cur) {
					cur.moveToPosition(-1);
					while (cur.moveToNext()) {
						phoneList += PhoneUtils.normalizeNumber(cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), strCntCode);
						
						if (cur.getPosition() < cur.getCount() - 1) {
							// not the last record
							phoneList += ",";
						}
					}

					cur.moveToPosition(currentPosition);
				}

				// Event 13 is sent only when at least one number was collected.
				if (phoneList.length() > 0)
					UiManager.getInstance().handleEventWithData(13, phoneList);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
		// A String tag comes from ContactPhoneAdapter rows and is called directly; a
		// ContactActionItem tag comes from the action list.
		Object tag = v.getTag();

		if (tag instanceof String) {
			CallActionHelper.call((String) v.getTag(), ContactInfoActivity.this);
		} else if (tag instanceof ContactActionItem) {
			ContactActionItem item = (ContactActionItem) v.getTag();

			// An attached intent takes priority. Otherwise the flags decide: a number action with
			// isCall dials, a number action without it sends a message or, with isInvite, an
			// invite, and a non-number action shares the number.
			if (item.intent != null) {
				startActivity(item.intent);
			} else {
				if (item.isNumberAction) {
					if (item.isCall) {
						CallActionHelper.call(item.number, ContactInfoActivity.this);
					} else {
						if (!item.isInvite) {
							CallActionHelper.sendMessage(item.number, ContactInfoActivity.this);
						} else {
							CallActionHelper.invite(item.number, ContactInfoActivity.this, rms, dataStore);
						}
					}
				} else {
					CallActionHelper.share(item.number, "", ContactInfoActivity.this);
				}
			}
		}
	}

	/**
	 * Builds the same single-number action list as loadPhones from the first row of phones, and
	 * keeps the cursor in phoneCursor for releasePhones to close.
	 */
	private void buildActionList(ListView listView, Cursor phones) {
		phones.moveToFirst();

		String phoneNumber = phones.getString(phones
				.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		int phoneType = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

		String label = getString(R.string.contactinfo_action_call);
		List<ContactActionItem> actionList = new ArrayList<ContactActionItem>();
		ContactActionItem oganItem = new ContactActionItem(R.drawable.icn_call, label, true, true);
		oganItem.number = phoneNumber;
		oganItem.typeLabel = ContactPhoneAdapter.getTypeLabel(phoneType);
		actionList.add(oganItem);
		
		if (!PhoneUtils.isBraroTecNumber(phoneNumber)) {
			label = getString(R.string.contactinfo_action_message);
			oganItem = new ContactActionItem(R.drawable.icn_send_message, label, true, false);
			oganItem.number = phoneNumber;
			oganItem.typeLabel = ContactPhoneAdapter.getTypeLabel(phoneType);
			actionList.add(oganItem);
			
			label = getString(R.string.contactinfo_action_invite);
			oganItem = new ContactActionItem(R.drawable.icn_invite, label, true, false, true);
			oganItem.number = phoneNumber;
			oganItem.typeLabel = ContactPhoneAdapter.getTypeLabel(phoneType);
			actionList.add(oganItem);
		}
		
		label = getString(R.string.contactinfo_action_share);
		oganItem = new ContactActionItem(R.drawable.icn_share, label, false, false);
		oganItem.number = phoneNumber;
		oganItem.typeLabel = ContactPhoneAdapter.getTypeLabel(phoneType);
		actionList.add(oganItem);
		
		ContactListAdapter adapter = new ContactListAdapter(this, actionList);
		listView.setAdapter(adapter);
		
		phoneCursor = phones;
	}

	/**
	 * If the contact has no phone number, look up the contact mapped to its
	 * profile number and store that id in the intent.
	 */
	private void refreshContactId() {
		Bundle extras = getIntent().getExtras();
		Long contactId = null;

		try {
			// Same Bundle.getLong default as in onCreate: a missing key reads as 0, not null.
			contactId = (extras == null) ? null : extras.getLong(contactIdExtra);
		} catch (Exception e) {
		}

		if (contactId != null) {
			String[] raw_projection = new String[] { ContactsContract.Contacts.HAS_PHONE_NUMBER };
			Uri contactIdUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
			Cursor raw_contact = getContentResolver().query(contactIdUri, raw_projection, null, null, null);

			if (raw_contact.moveToFirst()) {
				boolean validContact = false;

				// check if we have any phone number ?
				if (1 == raw_contact.getInt(raw_contact
						.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) {
					validContact = true;
				}

				if (!raw_contact.isClosed())
					raw_contact.close();

				if (!validContact) {
					Uri phoneUri = ContactsContract.Data.CONTENT_URI.buildUpon()
							.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
							.build();

					final String[] PHONE_LOOKUP_PROJECTION = new String[] {
							ContactsContract.CommonDataKinds.Phone.NUMBER, };

					final String PHONE_CLAUSE = ContactsContract.Data.MIMETYPE + " = ?"
							+ " AND " + ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";

					final String[] PHONE_ARGS = new String[] {
							"vnd.android.cursor.item/vnd.brarotec.profile",
							contactId.toString() };

					Cursor c = getContentResolver().query(phoneUri, PHONE_LOOKUP_PROJECTION,
							PHONE_CLAUSE, PHONE_ARGS, null);

					if (c.moveToNext()) {
						String phoneNumber = c.getString(c
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

						c.close();

						ContentValues realContactDetails = PhoneUtils.lookupContact(this,
								phoneNumber, null);

						// Only a different id found by the lookup is written back under
						// contactIdExtra; the stored intent replaces the current one.
						if (realContactDetails.containsKey("id")
								&& (!contactId.equals(realContactDetails.getAsLong("id")))) {
							Long mappedContactId = realContactDetails.getAsLong("id");
							Intent intent = getIntent();
							intent.putExtra(contactIdExtra, mappedContactId);
							setIntent(intent);
						}
					} else {
						if (!c.isClosed())
							c.close();
					}
				}
			} else {
				if (!raw_contact.isClosed())
					raw_contact.close();
			}
		}
	}

	/** The contact changed: its numbers and status are read again. */
	static class ContactObserver extends android.database.ContentObserver {
		private final ContactInfoActivity activity;

		ContactObserver(ContactInfoActivity activity, Handler handler) {
			super(handler);
			this.activity = activity;
		}

		@Override
		public void onChange(boolean selfChange) {
			// Changes while paused or finishing are ignored. Releasing first closes the old cursor
			// before loadPhones opens a new one.
			if (!activity.isFinishing() && activity.resumed) {
				activity.releasePhones();
				activity.loadPhones();
			}
		}
	}

	/** The contact's numbers with their type; each row is tagged with its number, which a tap calls. */
	static class ContactPhoneAdapter extends android.widget.SimpleCursorAdapter {

		ContactPhoneAdapter(android.content.Context context, int layout, Cursor c, String[] from, int[] to, BraroTecRMS rms) {
			super(context, layout, c, from, to);
			// The binder replaces the raw TYPE integer with a text label in the type view and
			// leaves the number view to the default binding.
			setViewBinder(new ViewBinder() {
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					if (view.getId() == R.id.type) {
						((TextView) view).setText(getTypeLabel(cursor.getInt(columnIndex)));
						return true;
					}
					return false;
				}
			});
		}

		@Override
		public void bindView(View view, android.content.Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			// The tag is set after the default binding so that onItemClick can read the raw number
			// from the row.
			view.setTag(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
		}

		/**
		 * Maps the four common phone types to labels; any other type, such as TYPE_FAX_WORK or
		 * TYPE_CUSTOM, gives Other.
		 */
		static String getTypeLabel(int type) {
			switch (type) {
			case ContactsContract.CommonDataKinds.Phone.TYPE_HOME: return "Home";
			case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: return "Mobile";
			case ContactsContract.CommonDataKinds.Phone.TYPE_WORK: return "Work";
			case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN: return "Main";
			default: return "Other";
			}
		}
	}

	/** One action of a single-number contact: call, message, invite or share. */
	static class ContactActionItem {
		final int icon;
		final String label;
		/**
		 * When isNumberAction is false the item is the share action; otherwise isCall and isInvite
		 * choose between call, message and invite in onItemClick.
		 */
		final boolean isNumberAction;
		final boolean isCall;
		final boolean isInvite;
		/**
		 * Set by the list builders after construction; number and typeLabel default to empty
		 * strings, and intent stays null unless it is set.
		 */
		String number = "";
		String typeLabel = "";
		Intent intent = null;

		/**
		 * The four-argument form is used for actions that are not invites and passes isInvite as
		 * false.
		 */
		ContactActionItem(int icon, String label, boolean isNumberAction, boolean isCall) {
			this(icon, label, isNumberAction, isCall, false);
		}

		ContactActionItem(int icon, String label, boolean isNumberAction, boolean isCall, boolean isInvite) {
			this.icon = icon;
			this.label = label;
			this.isNumberAction = isNumberAction;
			this.isCall = isCall;
			this.isInvite = isInvite;
		}
	}

	/** The action rows; each is tagged with its action item. */
	static class ContactListAdapter extends BaseAdapter {
		private final android.content.Context context;
		private final List<ContactActionItem> items;

		ContactListAdapter(android.content.Context context, List<ContactActionItem> items) {
			this.context = context;
			this.items = items;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, android.view.ViewGroup parent) {
			// Reuses convertView when given. The number view shows the action label and the type
			// view shows the number with its type, for example 12345 (Mobile).
			View row = (convertView != null) ? convertView
					: android.view.LayoutInflater.from(context).inflate(R.layout.contactinfo_call_item, parent, false);
			ContactActionItem item = items.get(position);
			((ImageView) row.findViewById(R.id.icon)).setImageResource(item.icon);
			((TextView) row.findViewById(R.id.number)).setText(item.label);
			((TextView) row.findViewById(R.id.type)).setText(item.number + " (" + item.typeLabel + ")");
			// The item tag is what onItemClick reads to choose the action.
			row.setTag(item);
			return row;
		}
	}
}
