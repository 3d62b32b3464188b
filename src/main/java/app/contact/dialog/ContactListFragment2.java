package app.contact.dialog;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;

import app.contacts.ContactLoader;

import com.brarotec.android.brarotec.BraroTecAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * ContactListFragment3 under the name its hosts and subclasses use. It shows the rows of a
 * ContactColumns cursor: the device phone list, unless a subclass (mimeType set, or queryContacts
 * false) hands in its own rows through showCursor. The filter text narrows the rows to names or
 * numbers that contain it.
 */
public class ContactListFragment2 extends ContactListFragment3 implements ContactLoader.ContactsLoadListener
{
    /**
     * MainActivity's side of the list: the row actions of OnContactsInteractionListener under
     * the names MainActivity implements.
     */
    public interface Callbacks extends OnContactsInteractionListener
    {
        public void callContact(long contactId, String contactName, String phone, int phoneType);
        public void showContactDetails(Uri contactUri);
        public void reset();

        @Override default void onContactSelected(long contactId, String contactName, String phone, int phoneType)
        {
            callContact(contactId, contactName, phone, phoneType);
        }

        @Override default void onContactUriSelected(Uri contactUri)
        {
            showContactDetails(contactUri);
        }

        @Override default void onAddContactRequested()
        {
            reset();
        }
    }

    /**
     * DialerActivity's side of the list, as Callbacks.
     */
    public interface Listener extends OnContactsInteractionListener
    {
        public void onRefresh();
        public void onCallRequested(long contactId, String contactName, String phone, int phoneType);
        public void onUriSelected(Uri contactUri);
        public void onQueryChanged(String query, int matchCount);

        @Override default void onContactSelected(long contactId, String contactName, String phone, int phoneType)
        {
            onCallRequested(contactId, contactName, phone, phoneType);
        }

        @Override default void onContactUriSelected(Uri contactUri)
        {
            onUriSelected(contactUri);
        }

        @Override default void onAddContactRequested()
        {
            onRefresh();
        }
    }

    /**
     * Row columns: id, lookup key, name, number, phone type, photo uri, photo id, sort key.
     */
    public static class ContactColumns
    {
        public static final String[] PROJECTION = ContactLoader.PROJECTION;
        public static final String[] COLUMNS = PROJECTION;
    }

    public boolean searchEnabled = true;
    public boolean queryContacts = true;
    public String mimeType = null;
    public String sortOrder = ContactLoader.SORT_KEY_COLUMN;

    @Override public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (queryContacts && mimeType == null)
        {
            new ContactLoader((AppCompatActivity) getActivity()).load(ContactLoader.LOADER_SLOT_0, null, null, sortOrder, this);
        }
    }

    @Override public void onLoaded(final int id, final Cursor cursor)
    {
        showCursor(cursor);
    }

    public void setFilter(final String filter)
    {
        filterContacts(filter);
    }

    @Override public void filterContacts(final String filter)
    {
        if (!searchEnabled || adapter == null)
            return;

        String previous = query;
        super.filterContacts(filter);
        if (!query.equals(previous))
            showCursor(cursor);
    }

    /**
     * Shows the cursor's rows that match the filter; a null cursor shows the empty message.
     */
    public void showCursor(final Cursor newCursor)
    {
        cursor = newCursor;
        if (adapter == null)
            return;

        List<BraroTecAPI.ContactInfo> contacts = new ArrayList<BraroTecAPI.ContactInfo>();
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst())
        {
            do
            {
                BraroTecAPI.ContactInfo ci = new BraroTecAPI.ContactInfo();
                ci.id = cursor.getLong(0);
                ci.name = cursor.getString(2);
                ci.phone = cursor.getString(3);
                ci.type = cursor.getInt(4);
                ci.photouri = cursor.getString(5);
                ci.localphotoid = cursor.getLong(6);
                if (ci.name == null)
                    ci.name = "";
                if (matchesQuery(ci.name, ci.phone))
                    contacts.add(ci);
            }
            while (cursor.moveToNext());
        }

        adapter.setContacts(contacts);

        if (emptyView != null)
        {
            emptyView.setText(emptyMessage);
            emptyView.setVisibility(contacts.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private boolean matchesQuery(final String name, final String number)
    {
        if (TextUtils.isEmpty(query))
            return true;
        if (name.toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault())))
            return true;
        return number != null && number.replaceAll("[^0-9+*#]", "").contains(query);
    }
}
