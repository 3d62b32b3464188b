package app.phone;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import app.session.SettingsManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Login contact data for the credential screens: the phone and e-mail the app has stored, and,
 * per credential key ("+" and the number), the number with what the phone's contacts hold for
 * it. Looked-up entries are kept for the process.
 */
public class ContactCache {

    public static class ContactInfo {
        /** The phone number. */
        public String lastUpdated;
        public String email;
        public String deletedAt;
        public boolean starred;
    }

    private static Context appContext;
    private static final Map<String, ContactInfo> cache = new HashMap<String, ContactInfo>();

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** The phone number the app has stored for the user. */
    public static String getStoreName() {
        return SettingsManager.getPhone();
    }

    /** The e-mail last used to sign in. */
    public static String getLastSyncKey() {
        return SettingsManager.getLastUsedEmail();
    }

    public static ContactInfo getContactInfo(String key) {
        if (TextUtils.isEmpty(key)) return null;
        ContactInfo info = cache.get(key);
        if (info != null) return info;

        info = new ContactInfo();
        info.lastUpdated = key.startsWith("+") ? key.substring(1) : key;
        info.deletedAt = "";
        if (appContext != null) readContact(info, key);
        cache.put(key, info);
        return info;
    }

    // Fills starred and e-mail from the phone's contact with this number, when there is one and
    // the contacts may be read.
    private static void readContact(ContactInfo info, String number) {
        Cursor c = null;
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            c = appContext.getContentResolver().query(uri,
                    new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.STARRED }, null, null, null);
            if (c == null || !c.moveToFirst()) return;
            long id = c.getLong(0);
            info.starred = c.getInt(1) != 0;
            c.close();
            c = appContext.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[] { ContactsContract.CommonDataKinds.Email.ADDRESS },
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { String.valueOf(id) }, null);
            if (c != null && c.moveToFirst()) info.email = c.getString(0);
        } catch (SecurityException e) {
            // No contacts permission: the number alone is known.
        } finally {
            if (c != null) c.close();
        }
    }
}
