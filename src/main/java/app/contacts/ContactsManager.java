package app.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;

import app.session.SettingsManager;
import app.util.AppUtils;

/**
 * Contacts Manager
 * Also handles call log updates
 */
public class ContactsManager
{
    /**
     * Diagnostics string
     */
    public static final String TAG = "ContactsManager";

    /**
     * Account name
     */
    public static final String ACCOUNT_NAME = "ExampleApp";

    /**
     * Account type
     */
    public static final String ACCOUNT_TYPE = "com.example.android";

    /**
     * Group title
     */
    public static final String GROUP_TITLE = "ExampleApp";

    /**
     * The mimetypes
     */
    public static final String MIMETYPE_CONTACT = "vnd.android.cursor.item/vnd.com.example.android";
    /**
     * In rows of these custom types, DATA1 holds the number, DATA2 the phone type and, when
     * stamped, DATA4 a time.
     */
    public static final String MIMETYPE_FAVORITE = "vnd.android.cursor.item/vnd.com.example.favorites";
    public static final String MIMETYPE_RECENT = "vnd.android.cursor.item/vnd.com.example.recent";

    /**
     * Maximum slots
     */
    public static final int MAX_SLOTS = 4;

    /**
     * Context
     */
    public static Context context;

    /**
     * Last time a contact was changed (set by the observer)
     */
    public static long lastSyncTime = AppUtils.now();

    /**
     * Cursor slot
     */
    public static class CursorSlot
    {
        /**
         * loadedAt is when the cursor was stored; getSlotCursor compares it with lastSyncTime.
         */
        public int slotIndex = 0;
        public long loadedAt = 0;
        public MatrixCursor cursor = null;
    }

    /**
     * Cursor slots
     */
    public static CursorSlot[] slots = new CursorSlot[MAX_SLOTS];

    /**
     * Sets the last time when the sync was done
     *
     * @param value
     *      Sync time
     *
     * @return The time that was set
     */
    public static long setLastSyncTime(long value) { lastSyncTime = value; return value; }

    /**
     * Content observer
     */
    public ContentObserver observer = new ContentObserver(null)
    {

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Any contacts change stamps lastSyncTime, so cursors stored earlier are no longer
            // reused unconditionally.
            setLastSyncTime(AppUtils.now());
        }
    };

    /**
     * Class constructor
     */
    public ContactsManager(Context context) { ContactsManager.context = context; }

    /**
     * Insert a data row
     *
     * @param rawContactId
     *      Raw contact id
     *
     * @param mimeType
     *      MIME type
     *
     * @param data1
     *      Data 1
     *
     * @param data2
     *      Data 2
     */
    public static void insertDataRow(long rawContactId, String mimeType, String data1, int data2, boolean updateTimeStamp) {
        final ContentValues values = new ContentValues();
        // Phone column names address the generic Data columns here, whatever MIME type is given.
        values.put(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.CommonDataKinds.Phone.MIMETYPE, mimeType);
        values.put(ContactsContract.CommonDataKinds.Phone.DATA1, data1);
        values.put(ContactsContract.CommonDataKinds.Phone.DATA2, data2);
        // DATA4 is written only when updateTimeStamp is true; otherwise it is left unset.
        if (updateTimeStamp) values.put(ContactsContract.CommonDataKinds.Phone.DATA4, AppUtils.now());
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /**
     * Gets the group id
     */
    public static long getGroupId() {
        String[] projection = {ContactsContract.Groups._ID, ContactsContract.Groups.TITLE};
        // The title is matched as a quoted literal. If several groups share it, the first row
        // wins.
        Cursor cursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, projection, ContactsContract.Groups.TITLE + '=' + "'" + GROUP_TITLE + "'", null, null);
        // -1 means no group; getOrCreateGroup tests for a negative result.
        return firstId(cursor);
    }

    /**
     * The first row's first column, or -1 for no cursor or no row. Closes the cursor.
     */
    private static long firstId(Cursor cursor) {
        if (cursor == null) return -1;
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
        finally {
            cursor.close();
        }
    }

    /**
     * Gets the group, creating it if it does not exist
     */
    public static long getOrCreateGroup() {
        long result = getGroupId();
        // An existing group is reused; a new one is inserted only when the lookup finds none.
        if (result >= 0) return result;
        final ContentValues values = new ContentValues();
        values.put(ContactsContract.Groups.TITLE, GROUP_TITLE);
        values.put(ContactsContract.Groups.GROUP_VISIBLE, 1);
        values.put(ContactsContract.Groups.NOTES, GROUP_TITLE);
        values.put(ContactsContract.Groups.ACCOUNT_NAME, ACCOUNT_NAME);
        values.put(ContactsContract.Groups.ACCOUNT_TYPE, ACCOUNT_TYPE);
        // The new group belongs to the app's own account name and type.
        Uri insertResult = context.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, values);
        String logInsertResult = "insertGroup() insertResult: " + insertResult.toString();
        // parseId reads the trailing numeric segment of the returned URI, so .../groups/17 gives
        // 17.
        return ContentUris.parseId(insertResult);
    }

    /**
     * Dumps the data table
     */
    public static void dumpData() {

        // Rows come sorted by DATA1. Each row's id, raw contact id, MIME type and DATA1 are
        // formatted into logData.
        Cursor cursor = context.getContentResolver().query(
            ContactsContract.Data.CONTENT_URI,
            new String[] {
                ContactsContract.Data._ID,
                ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1,
            },
            null,
            null,
            ContactsContract.Data.DATA1 + " ASC"
        );

        /**
         * Record count
         */
        int i, count = cursor.getCount();

        /**
         * Data dump
         */
        cursor.moveToFirst();
        // The loop counts down from the row count, so an empty result runs no iterations.
        for(i = 0; count > 0; i++, count--) {
            String logData = i + ": " + cursor.getLong(0) + ", " + cursor.getLong(1) + ", " + cursor.getString(2) + ", " + cursor.getString(3);
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Fills the slot
     *
     * @param slotIndex
     *      Slot index
     *
     * @param cursor
     *      Cursor
     *
     * @return true if the slot was accepted
     */
    public static boolean putSlot(int slotIndex, MatrixCursor cursor) {
        // Indexes at or above MAX_SLOTS are refused with false. Slots are created on first use.
        if (slotIndex >= MAX_SLOTS) return false;
        if (slots[slotIndex] == null) slots[slotIndex] = new CursorSlot();
        slots[slotIndex].slotIndex = slotIndex;
        // This stamp is what getSlotCursor weighs against lastSyncTime.
        slots[slotIndex].loadedAt = AppUtils.now();
        slots[slotIndex].cursor = cursor;
        return true;
    }

    /**
     * Gets the slot cursor
     *
     * @param slotIndex
     *      Slot index
     *
     * @return Cursor, or null if the cursor cannot be reused
     */
    public static Cursor getSlotCursor(int slotIndex) {
        // Null also covers a slot that was never filled.
        if (slotIndex >= MAX_SLOTS || slots[slotIndex] == null) return null;
        // Example: stored at t, contacts changed at t+2 min. A request at t+5 min still gets the
        // cursor; at t+11 min it gets null. A cursor stored after the last change is returned at
        // any age.
        long time = AppUtils.now();

        /**
         * Loaded after the last contacts change -> reuse
         */
        if (slots[slotIndex].loadedAt > lastSyncTime) return slots[slotIndex].cursor;

        /**
         * More than 10 minutes has passed since -> Need to re-load
         */
        if (time - slots[slotIndex].loadedAt > 10 * 60 * 1000) return null;

        /**
         * Return the existing cursor
         */
        return slots[slotIndex].cursor;
    }

    /**
     * Updates the data row
     *
     * @param rawContactId
     *      Raw contact id
     *
     * @param mimeType
     *      MIME type
     *
     * @param data1
     *      Data 1
     *
     * @param data2
     *      Data 2
     *
     * @param updateTimeStamp
     *      Update time stamp (True to update data 4 field with a time stamp)
     *
     */
    public static int updateDataRow(long rawContactId, String mimeType, String data1, int data2, boolean updateTimeStamp) {
        // The row is matched by MIME type, raw contact id and DATA1. The new DATA1 equals that old
        // value, so in effect only the type and stamp change.
        final ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.Phone.DATA1, data1);
        values.put(ContactsContract.CommonDataKinds.Phone.DATA2, data2);
        if (updateTimeStamp) values.put(ContactsContract.CommonDataKinds.Phone.DATA4, AppUtils.now());
        // Returns the number of rows changed; 0 makes addRecent insert instead.
        return context.getContentResolver().update(ContactsContract.Data.CONTENT_URI,
            values,
            ContactsContract.Data.MIMETYPE + "=?" +
            " AND " +
            ContactsContract.Data.RAW_CONTACT_ID + "=" + rawContactId +
            " AND " +
            ContactsContract.Data.DATA1 + "=?", new String[] { String.valueOf(mimeType), String.valueOf(data1) });
    }

    /**
     * Returns true if the contact is in the favorite list
     *
     * @param dataId
     *      Data id
     *
     * @param number
     *      Number
     *
     * @return boolean
     */
    public static boolean isFavorite(long dataId, String number) {
        long rawContactId = getRawContactId(dataId);
        if (rawContactId < 0) return false;
        // A favorite is a MIMETYPE_FAVORITE row on the same raw contact whose DATA1 equals the
        // number exactly.
        return findDataRow(MIMETYPE_FAVORITE, rawContactId, number) > 0;
    }

    /**
     * Create raw contact id
     *
     * @return Raw contact id, if any
     */
    public static long createRawContact() {
        ContentValues cv = new ContentValues();
        cv.put(ContactsContract.RawContacts.ACCOUNT_TYPE, ACCOUNT_TYPE);
        cv.put(ContactsContract.RawContacts.ACCOUNT_NAME, ACCOUNT_NAME);

        /**
         * Actual insert takes place here
         */
        try {
            // Inserts under the app's account. Any failure, including a null result URI, ends in
            // 0.
            return ContentUris.parseId(context.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, cv));
        }
        catch(Exception e) {
        }
        // 0 means no raw contact was made; callers test for a positive id.
        return 0;
    }

    /**
     * Adds a recent
     *
     * @param dataId
     *      Data id
     *
     * @param rawContactId
     *      Raw contact id
     *
     * @param number
     *      Phone number
     *
     * @param type
     *      Number type
     */
    public static void addRecent(long dataId, long rawContactId, String number, int type) {

        /**
         * No number is present -> nothing to do
         */
        if (TextUtils.isEmpty(number)) return;

        /**
         * Raw contact id is not available
         */
        if (rawContactId <= 0) {

            /**
             * The data id is available, so get the id for the raw contact
             */
            if (dataId > 0) rawContactId = getRawContactId(dataId);

            /**
             * Neither a 'data' nor a 'raw' contact id then attempt to look up the number
             */
            if (rawContactId <= 0) {

                /**
                 * Contact found from the number
                 */
                ContactRecord contact = findContactBySuffix(number);
                if (contact == null) return;

                /**
                 * Recent contact found
                 */
                rawContactId = contact.rawContactId;
            }
            // The lookup can still give a non-positive id, so the guard is repeated.
            if (rawContactId <= 0) return;
        }
        // Update first and insert only when nothing matched, so a repeat call refreshes the
        // existing row's type and time instead of adding another.
        if (updateDataRow(rawContactId, MIMETYPE_RECENT, number, type, true) > 0) {
        }
        else {
            insertDataRow(rawContactId, MIMETYPE_RECENT, number, type, true);
        }
    }

    /**
     * Saves a contact; assigning it to the app's group
     */
    public static long saveContact(long rawContactId, String displayName, String number, int type, boolean markFavorite) {
        // A number already in the address book, matched in full or by its last 10 characters, is
        // not saved again. Only the favorite mark is applied to that contact.
        ContactRecord existingContact = findContactBySuffix(number);
        if (existingContact != null) {
            String existingNumber = existingContact.number;
            if (markFavorite)
                addFavorite(0, existingContact.rawContactId, existingNumber, type);
            return existingContact.rawContactId;
        }
        // The group id is resolved before any insert so that the membership row below has it.
        long groupId = getOrCreateGroup();
        // 0 creates a new raw contact with a name row. A non-zero id adds this number to that
        // contact, as saveContactWithPhones does for home and work.
        if (0 == rawContactId) {
            rawContactId = createRawContact();
            // The name row is written only when the raw contact was actually created.
            if (rawContactId > 0) {
                /**
                 * Set the display name too
                 */
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName);
                try {
                    context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                }
                catch(Exception e) {
                }
            }
            else {
                // Without a raw contact no phone or group row is written either.
                return 0;
            }
        }
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        // The number is stored with a leading '+', so 441234567890 is saved as +441234567890.
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "+" + number);
        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, type);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);

        /**
         * Group association
         */
        ContentValues gvalues = new ContentValues();
        // Membership ties this raw contact to the app group.
        gvalues.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        gvalues.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
        gvalues.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, gvalues);
        // The favorite row keeps the number without the '+' added to the phone row above.
        if (markFavorite)
            addFavorite(0, rawContactId, number, type);

        return rawContactId;
    }

    /**
     * Clear favorites
     */
    public static void clearFavorites() {

        // Removes favorite rows for every contact at once.
        context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI,
            ContactsContract.Data.MIMETYPE + "=" + "'" + MIMETYPE_FAVORITE + "'",
            null
        );
    }

    /**
     * Gets the raw contact id
     *
     * @param dataId
     *      Data id
     *
     * @return Raw contact id (or -1 if none available)
     */
    public static long getRawContactId(long dataId) {
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
            new String[] { ContactsContract.Data.RAW_CONTACT_ID },
            ContactsContract.Data._ID + "=" + dataId,
            null, null
        );
        // -1 for no cursor or no matching row; callers test with < 0.
        return firstId(cursor);
    }

    /**
     * Finds a contact by suffix (so we don't match country code initials etc.)
     */
    public static ContactRecord findContactBySuffix(String number) {
        // Tries the full number first. Only numbers longer than 10 characters are retried by their
        // last 10, so +441234567890 retries as 1234567890.
        ContactRecord result = lookupContact(number);
        if (result == null) {
            if (number.length() > 10) {
                int len = number.length();
                result = lookupContact(number.substring(len - 10, len));
            }
        }
        return result;
    }

    /**
     * Saves a contact with up to three phone numbers
     */
    public static long saveContactWithPhones(String userName, String mobile, String home, String work, String additionalNumber, boolean markFavorite) {
        // Numbers of 6 characters or fewer are skipped. Each later number joins the raw contact
        // returned by the previous save; if mobile is skipped, home starts from 0 and creates the
        // contact.
        long result = 0;

        /**
         * Mobile
         *
         * Phone types: 2 mobile, 1 home, 3 work
         */
        if (!TextUtils.isEmpty(mobile) && mobile.length() > 6)
            result = saveContact(0, userName, mobile, 2, markFavorite);

        /**
         * Home
         */
        if (!TextUtils.isEmpty(home) && home.length() > 6)
            result = saveContact(result, userName, home, 1, markFavorite);

        /**
         * Office
         */
        if (!TextUtils.isEmpty(work) && work.length() > 6)
            result = saveContact(result, userName, work, 3, markFavorite);

        // 0 when no number qualified.
        return result;
    }

    /**
     * Adds a favorite
     *
     * @param dataId
     *      dataId (or 0)
     *
     * @param rawContactId
     *      Raw contact id
     *
     * @param number
     *      Number
     */
    public static void addFavorite(long dataId, long rawContactId, String number, int type) {
        // Without a raw id the data id is resolved, and a failed lookup adds nothing.
        if (rawContactId <= 0) {
            rawContactId = getRawContactId(dataId);
            if (rawContactId < 0) return;
        }
        long id = findDataRow(MIMETYPE_FAVORITE, rawContactId, number);
        // A favorite for the same raw contact and number is never inserted twice.
        if (id > 0) return;
        insertDataRow(rawContactId, MIMETYPE_FAVORITE, number, type, false);
        // Favorites are switched on only when a new favorite row was written.
        SettingsManager.setShowFavorites(true);
    }

    /**
     * Saves contact details
     *
     * @param userName
     *      User name
     */
    public static void saveContactDetails(String userName, String mobile, String home, String work) {
        // Every saved number is marked favorite, and favorites are shown afterwards.
        saveContactWithPhones(userName, mobile, home, work, "", true);
        SettingsManager.setShowFavorites(true);
    }

    /**
     * Removes a favorite
     *
     * @param dataId
     *      Data id
     *
     * @param number
     *      Phone number
     *
     */
    public static void removeFavorite(long dataId, String number) {
        long rawContactId = getRawContactId(dataId);
        if (rawContactId < 0) return;
        // Deletes only this number's favorite row on the data row's raw contact; other numbers
        // stay favorites.
        context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI,
            ContactsContract.Data.MIMETYPE + "=" + "'" + MIMETYPE_FAVORITE + "'" +
            " AND " +
            ContactsContract.Data.RAW_CONTACT_ID + "=" + rawContactId +
            " AND " +
            ContactsContract.Data.DATA1 + "=?", new String[] { String.valueOf(number) }
        );
    }

    /**
     * Finds data row
     *
     * @param mimeType
     *      MIME type
     *
     * @param rawContactId
     *      Raw connection id
     *
     * @param data1
     *      Data 1
     *
     * @return Data row id (or less than 1 is doesn't exist)
     */
    public static long findDataRow(String mimeType, long rawContactId, String data1) {
        // MIME type and number are bound as arguments, so quotes in the number cannot break the
        // selection.
        Cursor cursor = context.getContentResolver().query(
            ContactsContract.Data.CONTENT_URI,
            new String[] { ContactsContract.Data._ID },

            ContactsContract.Data.MIMETYPE + "=?" +
            " AND "                               +
            ContactsContract.Data.RAW_CONTACT_ID  + "=" + rawContactId +
            " AND "                               +
            ContactsContract.Data.DATA1 + "=?",
            new String[] { String.valueOf(mimeType), String.valueOf(data1) },
            null
        );
        // The first matching row's id; callers treat values above 0 as found.
        return firstId(cursor);
    }

    /**
     * Contact record for contact lookups
     */
    public static class ContactRecord
    {
        /**
         * An id of -1 means unresolved; lookupContact sets both ids before returning a record.
         */
        public long   dataId = -1;
        public long   rawContactId = -1;
        public String displayName = "";
        public String number = "";
        public int    type   = -1;
        public Long   photoId = null;
        public String photoUri = "";
    };

    /**
     * Contact record
     *
     * @param number
     *      The number to lookup
     *
     * @return Contact record
     */
    public static ContactRecord lookupContact(String number) {
        // The number is encoded as a path segment, so "+44 1234" becomes %2B44%201234.
        Uri baseUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] projection =
        {
            ContactsContract.PhoneLookup.NUMBER,
            ContactsContract.PhoneLookup.TYPE,
            ContactsContract.PhoneLookup.DISPLAY_NAME,
            AppUtils.supportsFragments() ? ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI : ContactsContract.PhoneLookup._ID,
            ContactsContract.PhoneLookup.PHOTO_ID,
        };

        /**
         * An query could fail for reasons including a lack of permissions etc. In these cases we silently return null and carry on
         */

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(baseUri, projection, null, null, null);
        }
        catch(Exception e) {
            return null;
        }

        /**
         * Contact is not found in the local address book
         */
        if (cursor == null) return null;
        ContactRecord result = new ContactRecord();
        try {
            if (cursor.getCount() == 0) return null;
            cursor.moveToFirst();
            result.number = cursor.getString(0);
            result.type = cursor.getInt(1);
            result.displayName = cursor.getString(2);
            // Without fragment support, column 3 is _ID, so photoUri then holds the contact id as
            // text.
            result.photoUri = cursor.getString(3);
            result.photoId = cursor.getLong(4);
        }
        finally {
            cursor.close();
        }

        /**
         * Try and match the raw contact id - without it we will not be able to modify the contact
         */
        Cursor dataCursor = context.getContentResolver().query(
            ContactsContract.Data.CONTENT_URI,
            new String[] { ContactsContract.Data._ID, ContactsContract.Data.RAW_CONTACT_ID, },
            ContactsContract.Data.DATA1 + "=?",
            new String[] { String.valueOf(result.number) },
            null
        );
        // The raw id comes from an exact DATA1 match on the number as the lookup returned it. The
        // first row of any data kind wins, and no row makes the whole lookup return null.
        if (dataCursor == null) return null;
        try {
            if (dataCursor.getCount() == 0) return null;
            dataCursor.moveToFirst();
            result.dataId = dataCursor.getLong(0);
            result.rawContactId = dataCursor.getLong(1);
        }
        finally {
            dataCursor.close();
        }

        /**
         * Return contact or null
         */
        return result;
    }

    /**
     * Logs a call
     *
     * @param ctx
     *      Call context
     *
     * @param number
     *      Number
     */
    public static void logCall(Context ctx, String number, int direction, long timeStamp, long duration) {
        // Numbers under 6 characters are not logged. Others gain a leading '+' if missing, so
        // 441234567890 becomes +441234567890.
        if (number.length() < 6) return;
        if (!number.startsWith("+")) number = "+" + number;

        /**
         * If no timestamp available then estimate it from the duration
         */
        long time = timeStamp != 0 ? timeStamp : System.currentTimeMillis() - duration * 1000;
        // A zero timeStamp is estimated back from the duration in seconds: 90 s gives now minus
        // 90000 ms.
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.TYPE, direction);
        values.put(CallLog.Calls.DURATION, duration);
        values.put(CallLog.Calls.DATE, time);
        values.put(CallLog.Calls.NUMBER, number);
        // Entered as new, with an empty cached name and label and a cached type of 0.
        values.put(CallLog.Calls.NEW, 1);
        values.put(CallLog.Calls.CACHED_NAME, "");
        values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
        values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");

        ContentResolver res = ctx.getContentResolver();
        if (res != null) {
            try {
                res.insert(CallLog.Calls.CONTENT_URI, values);
            }

            /**
             * It's not critical to log a call so ignore all exceptions
             */
            catch(Exception e) {

            }
        }
    }
}
