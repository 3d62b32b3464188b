/*
 * Runs up to four independent phone-number queries through the support LoaderManager, one per
 * slot, and hands each resulting cursor to that slot's listener. A caller fills a slot through
 * load(), which stores the query, selection, sort order and listener and then starts or restarts
 * the loader, using the slot index as the loader id. onCreateLoader reads those stored values back
 * to build a CursorLoader. onLoadFinished and onLoaderReset then write the cursor into the same
 * slot and notify its listener, so slot state must be set before the loader starts.
 */
package app.contacts;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import app.util.AppUtils;

/**
 * Contact loader
 */
public class ContactLoader implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * URI parameters
     */
    public static final Uri phoneContentUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    /**
     * The encoded query is appended to this URI as a path segment, so the provider matches phone
     * rows against that text.
     */
    public static final Uri phoneFilterUri  = ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI;

    /**
     * Table field names
     */
    public static final String SORT_KEY_COLUMN = AppUtils.supportsFragments() ? ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY : ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;

    /**
     * Columns
     */
    public static final String[] PROJECTION =
    {
        ContactsContract.CommonDataKinds.Phone._ID,
        ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.Phone.NUMBER,
        ContactsContract.CommonDataKinds.Phone.TYPE,
        AppUtils.supportsFragments() ? ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI : ContactsContract.CommonDataKinds.Phone._ID,
        ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
        SORT_KEY_COLUMN,
    };

    /**
     * Loader slot
     */
    public class LoaderSlot
    {
        /**
         * An empty query makes onCreateLoader use the unfiltered phone content URI instead of the
         * filter URI.
         */
        public String query = "";
        public String selection = "";
        public String sortOrder = "";
        public String pendingFilter = "";
        /**
         * Latest cursor delivered for this slot; it is set to null when the loader resets.
         */
        public Cursor cursor = null;
        /**
         * Set on the first load so that later loads restart the loader; a second initLoader call
         * would reuse the existing loader with its old arguments.
         */
        public boolean started = false;
        public ContactsLoadListener listener;
    }

    public static final int LOADER_SLOT_0 = 0;
    public static final int LOADER_SLOT_1 = 1;
    public static final int LOADER_SLOT_2 = 2;
    public static final int LOADER_SLOT_3 = 3;
    public static final int LOADER_SLOT_4 = 4;

    /**
     * Maximum slots
     */
    private static final int MAX_SLOTS = 4;

    /**
     * Loader slots
     */
    public LoaderSlot[] slots = new LoaderSlot[MAX_SLOTS];
    /**
     * Supplies both the support LoaderManager and the Context for each CursorLoader.
     */
    public AppCompatActivity activity;

    /**
     * Contacs load listener
     */
    public interface ContactsLoadListener {
        void onLoaded(int id, Cursor cursor);
    }

    /**
     * Class constructor
     */
    public ContactLoader(AppCompatActivity ac) {
        activity = ac;
        // Every slot is allocated up front, so load and the callbacks can use slots[id] directly.
        for (int i = 0; i < MAX_SLOTS; i++) slots[i] = new LoaderSlot();
    }

    /**
     * Loads the contacs
     *
     * @param id (0, 1, 2 or 3)
     *      Slot
     *
     * @param query
     *      Query
     *
     * @param selection
     *      Selection
     *
     * @param sortOrder
     *      Sort order
     *
     * @param listener
     *      Listener
     *
     * @return true if success
     */
    public boolean load(int id, String query, String selection, String sortOrder, ContactsLoadListener listener) {
        // Rejects ids of MAX_SLOTS or more, leaving slots 0 to 3 usable.
        if (id >= MAX_SLOTS) return false;
        // The arguments are stored before the loader starts because onCreateLoader reads them from
        // the slot; a null Bundle is passed.
        slots[id].query = query;
        slots[id].selection = selection;
        slots[id].sortOrder = sortOrder;
        slots[id].listener = listener;

        if (!slots[id].started) {
            activity.getSupportLoaderManager().initLoader(id, null, this);
            slots[id].started = true;
        } else {
            // restartLoader drops the running loader and calls onCreateLoader again, so the new
            // query and sort order take effect.
            activity.getSupportLoaderManager().restartLoader(id, null, this);
        }

        return true;
    }

    /**
     * On create loader
     *
     * @param id
     *      Slot id
     *
     * @param args
     *      Bundle
     *
     * @return Loader
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id >= MAX_SLOTS) return null;
        // For example, query "ann" gives the filter URI with the segment ann, while an empty or
        // null query gives the plain phone content URI.
        Uri baseUri = TextUtils.isEmpty(slots[id].query) ?

            phoneContentUri :
            Uri.withAppendedPath(phoneFilterUri, Uri.encode(slots[id].query));

        // No selection arguments are passed, so any values must already be written into the
        // selection string.
        return new CursorLoader(activity, baseUri, PROJECTION, slots[id].selection, null, slots[id].sortOrder);
    }

    /**
     * Loader reset
     *
     * @param loader
     *      Loader reference
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // On reset the previous cursor is about to be closed, so the slot and its listener receive
        // null and drop their references.
        onLoadFinished(loader, null);
    }

    /**
     * On load finished
     *
     * @param loader
     *      Loader reference
     *
     * @param cursor
     *      Cursor
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The loader id equals the slot index that load passed to initLoader or restartLoader.
        int id = loader.getId();
        slots[id].cursor = cursor;
        // The listener is optional; the cursor is still stored when the listener is null.
        if (slots[id].listener != null) slots[id].listener.onLoaded(id, cursor);
    }
}
