/*
 * Shows the user's recent contacts, delivered by BraroTecAPI, through the ContactListFragment2
 * list. The fragment registers itself as the receiver, and each list it gets becomes a
 * MatrixCursor with one row per non-empty phone entry. Rows are built from the last contact in the
 * list to the first. The last cursor is kept, so a rebuilt view shows it again without registering
 * a second time.
 */
package app.contact.dialog;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.brarotec.android.brarotec.BraroTecAPI;

import java.util.List;
import java.util.ListIterator;

public class RecentFragment extends ContactListFragment2 implements BraroTecAPI.RecentsReceiver
{
	public static final String TABNAME = "Recent";
    private MatrixCursor cursor = null;

	/**
	 * Configures the parent: no contact query, the recent-contact mime type, and the "data4 DESC"
	 * sort order.
	 */
	public RecentFragment()
	{
		queryContacts = false;
		mimeType = "vnd.android.cursor.item/vnd.com.brarotec.recent";
		sortOrder = "data4 DESC";
		TAG = "RecentFragment";
		emptyMessage = "No Recent Contacts Found. A contact will be added to the recent call list everytime you make a call using BraroTec or any international call is received.";
	}

    private MatrixCursor buildCursor(List<BraroTecAPI.ContactInfo> recentList)
    {
        if (recentList == null) return null;

        MatrixCursor cursor = new MatrixCursor(ContactColumns.PROJECTION);
        // Starts the iterator at the end, so the list's last contact gives the first rows.
        for (ListIterator<BraroTecAPI.ContactInfo> i = recentList.listIterator(recentList.size());
             i.hasPrevious();)
        {
            BraroTecAPI.ContactInfo contact = i.previous();

            // Each entry in contact.c gives a separate row; entries with an empty phone are
            // dropped in addRecentRow.
            for (int m = 0; m < contact.c.length; m++)
            {
                addRecentRow(cursor,
                        contact,
                        contact.c[m].phone,
                        contact.c[m].type);
            }
        }
        return cursor;
    }

    @Override
    public void onRecentsChanged(List<BraroTecAPI.ContactInfo> recentList)
    {
        MatrixCursor cursor = buildCursor(recentList);

        // A null list leaves whatever is already shown.
        if (cursor == null) return;

        showCursor(cursor);
        this.cursor = cursor;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        if (BraroTecAPI.getInstance() == null) return;

        // Registers only while no cursor is cached; otherwise the cached cursor is shown again.
        if (cursor == null)
            BraroTecAPI.getInstance().add_recent_receiver(this);
        else
            showCursor(cursor);
    }

	private void addRecentRow(MatrixCursor cursor,
                              BraroTecAPI.ContactInfo info,
							  String number,
							  int type)
	{
		if (TextUtils.isEmpty(number)) return;

        String message = "Adding " + info.name + " " + number;

		// The cells must follow the order of ContactColumns.PROJECTION; only the first eight are
		// filled. The number gets a leading "+", e.g. "44123" becomes "+44123".
		Object[] row = new Object[ContactColumns.PROJECTION.length];
		row[0] = info.id;
		row[1] = "";
		row[2] = info.name;
		row[3] = "+" + number;
		row[4] = type;
		row[5] = info.photouri;
		row[6] = info.localphotoid;
		row[7] = info.name;

		cursor.addRow(row);
	}
}
