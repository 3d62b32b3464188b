/*
 * Shows the contact list inherited from ContactsListActivity and turns taps and long-presses on
 * its rows into actions. A tap on a row opens ContactInfoActivity for that contact, while a tap on
 * the row's image dials the contact's number through CallActionHelper. A long-press builds a
 * context menu through ContactMenuHelper and keeps the pressed contact in selectedItem until the
 * menu closes, so onContextItemSelected acts on that same contact. The delete entry also removes
 * the contact through ContactSyncManager and then from dataStore. Numbers come from the Contact
 * itself or, when it has none, from the contacts provider.
 */
package com.brarotec.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brarotec.android.contactsync.ContactSyncManager;
import app.util.AppUtils;
import com.brarotec.android.utils.ContactMenuHelper;

public class ContactsScreen extends ContactsListActivity
{
	/**
	 * Contact under the open context menu: set in onCreateContextMenu, read in
	 * onContextItemSelected and reset to null in onContextMenuClosed.
	 */
	private Contact	selectedItem = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Screen id 7 is also the value onPause records as the recent activity when showOnline is
        // false.
        super.setScreenId(7);
        
        actionBarHelper.setup();
        
        final LinearLayout layout = (LinearLayout)findViewById(R.id.profile_set);
        // The profile_set block is hidden when the layout has one; a layout without it is left as
        // it is.
        if (layout != null)
        {
        	layout.setVisibility(View.GONE);
        }
        
        // Without this registration a long-press on a list row would never reach
        // onCreateContextMenu.
        registerForContextMenu(listView);

	}
	
	@Override
	public final void notifyAttached()
	{
		super.onAttachedToWindow();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Hides any keyboard the search field opened, both when the screen comes back and again
		// when it is left.
		final EditText editFilter = (EditText)findViewById(R.id.search);
		final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editFilter.getWindowToken(), 0);		
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		final EditText editFilter = (EditText)findViewById(R.id.search);
		final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editFilter.getWindowToken(), 0);
		
		// Records the last viewed screen: 34 while online contacts are shown, otherwise 7; nothing
		// is stored when rms is null.
		if (rms != null)
		{
			if (showOnline)
			{
				rms.setRecentViewedActivity(34);
			}
			else
			{
				rms.setRecentViewedActivity(7);
			}
		}
		
	}

	/** Called when an options menu has to be created for the first time. */
    @Override
	public boolean onCreateOptionsMenu(final Menu menu) 
    {
        getMenuInflater();
        
        return super.onCreateOptionsMenu(menu);
    }

    /** Called when an options menu is about to be shown. */
    @Override
	public boolean onPrepareOptionsMenu(final Menu menu)
    {
    	return super.onPrepareOptionsMenu(menu);
    }

    /** Called when an options menu item has been selected. */
    @Override
	public boolean onOptionsItemSelected(final MenuItem item)
    {
    	return super.onOptionsItemSelected(item);
    }

	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
        if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation ||			
        	Configuration.ORIENTATION_PORTRAIT == newConfig.orientation)
        {
        }
        else if (Configuration.ORIENTATION_UNDEFINED == newConfig.orientation)
        {
        }
		
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onUserInteraction()
	{
		super.onUserInteraction();
	}

	private void queryPhones(final String phones)
	{
		// Dials only when the string is non-null and AppUtils.isPhoneNumber accepts it; otherwise
		// nothing happens.
		if ((phones != null) && (AppUtils.isPhoneNumber(phones)))
		{
			CallActionHelper.call(phones, this.getApplicationContext());			
		}
	}

	private AlertDialog queryProfiles(final String phones)
	{
		return AppUtils.createProfilesDialog(phones, ContactsScreen.this);			
	}
	
	@Override
	protected final void pickContact(View view)
	{
		boolean onContacts = true;

		// A tap on the row's image means call rather than open, so the view is swapped for its
		// parent row to reach the contact tag. If the parent is not a LinearLayout the cast fails
		// before onContacts changes, and the tap falls back to opening the contact.
		if (view instanceof ImageView)
		{
			try
			{
				view = ((LinearLayout)view.getParent());
				onContacts = false;
			}
			catch (Exception e) {}
		}
		
		// Each row carries its Contact under R.id.contact_tag_data.
		final Contact result = (Contact)view.getTag(R.id.contact_tag_data);
		
		if (onContacts)
		{
			final Intent i = new Intent(ContactsScreen.this, ContactInfoActivity.class);
			i.putExtra(ContactInfoActivity.contactIdExtra, result.getContactId());
			startActivity(i);
		}
	    else 
	    {
	    	final String phoneNumber = getPhoneNumber(result);
	    	
	    	// An empty or unresolved number leaves the tap without effect.
	    	if ((phoneNumber != null) && (phoneNumber.length() != 0))
	    	{
		    	CallActionHelper.call(phoneNumber, ContactsScreen.this);
	    	}
	    }
	}
	
	@Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenuInfo menuInfo) 
	{
		AdapterView.AdapterContextMenuInfo info = null;

    	// Only adapter-backed menus carry the pressed row; any other menu info leaves info null
    	// and yields the default menu.
    	if (menuInfo instanceof AdapterView.AdapterContextMenuInfo)
    	{
    		info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    	}

    	String number_phone = null;
    	Contact result = null;
		if (info != null)
		{
			// A failure while reading the tag or the number is swallowed, leaving result or
			// number_phone null.
			try 
			{
				result = (Contact)info.targetView.getTag(R.id.contact_tag_data);
				selectedItem = result;
				number_phone = getPhoneNumber(result);	
			}
			catch (Exception e)
			{
			}
		}
		
		// Without both a contact and a non-empty number only the parent class builds the menu.
		if ((number_phone == null) || (number_phone.length() == 0) || (result == null))
		{
			super.onCreateContextMenu(menu, v, menuInfo);
			
			return;
		}

		// The header icon follows Contact.getType(): 2 gives ic_fb, 1 gives ic_gmail, any other
		// value ic_contacts.
		if (result.getType() == 2)
		{
			menu.setHeaderIcon(R.drawable.ic_fb);			
		}
		else if (result.getType() == 1)
		{
			menu.setHeaderIcon(R.drawable.ic_gmail);			
		}
		else
		{
			menu.setHeaderIcon(R.drawable.ic_contacts);
		}

		// For example a contact named Home with number 5550100 gets the title "Home (5550100)".
		menu.setHeaderTitle(result.getName() + " (" + number_phone + ")");
    	
    	ContactMenuHelper.createContextMenu(this, menu, getMenuInflater(), number_phone, rms, true);
    	
		// The delete entry, if the helper added one, is made visible only in online mode.
		if (showOnline)
		{
			if (menu.findItem(R.id.delete_contact_menu_id) != null)
			{
				menu.findItem(R.id.delete_contact_menu_id).setVisible(true);	
			}
		}
    	
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// Every selection first goes to ContactMenuHelper with the number of the contact saved
		// when the menu was built.
		ContactMenuHelper.handleContextItem(item, getPhoneNumber(selectedItem), this, rms, dataStore);
		
		if (item.getItemId() == R.id.delete_contact_menu_id)
		{
			final ContextMenuInfo menuInfo = item.getMenuInfo();
			if (menuInfo instanceof AdapterView.AdapterContextMenuInfo)
			{
				final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

				// The row's cursor supplies the ids for deletion; data2 holds the contact id as a
				// string that AppUtils.parseId turns into a number.
				final Cursor cursor = (Cursor)getListView().getItemAtPosition(info.position);
				final int data2Idx = cursor.getColumnIndex("data2");
				final int rawContactIdIdx = cursor.getColumnIndex("raw_contact_id");
				final int idIdx = cursor.getColumnIndex("_id");
				long rawId = -1;
				long id = -1;
				long contactId = 0;
				
				// If either id column is missing, the defaults -1, -1 and 0 are what deleteContact
				// receives.
				if ((rawContactIdIdx >= 0) && (idIdx >= 0))
				{
					rawId = cursor.getLong(rawContactIdIdx);
					id = cursor.getLong(idIdx);
					contactId = AppUtils.parseId(cursor.getString(data2Idx));
				}
				
				if (ContactSyncManager.deleteContact(getContentResolver(), id, rawId, contactId))
				{
					// The local store changes only after a successful delete and only for a
					// positive id, e.g. data2 parsing to 42 removes contact 42 from dataStore.
					if (contactId > 0)
					{
						final long[] ids = {contactId};
						dataStore.removeContacts(ids);
					}
				}
			}
		}
		
	    return super.onContextItemSelected(item);
	}

	@Override
	public void onContextMenuClosed(final Menu menu)
	{
		// Clearing the menu and selectedItem keeps a later menu from showing old items or acting
		// on the previous contact.
		menu.clear();
		
		selectedItem = null;
		
		super.onContextMenuClosed(menu);
	}

	@Override
	protected void onListItemClick(final ListView listView, View view, final int position, final long id)
	{
		// Same rule as pickContact: a tap on the image dials, a tap elsewhere on the row opens
		// ContactInfoActivity, and a failed cast on the parent falls back to opening.
		boolean onContacts = true;

		if (view instanceof ImageView)
		{
			try
			{			
				view = ((LinearLayout)view.getParent());
				onContacts = false;
			}
			catch (Exception e) {}
		}
		
		final Contact result = (Contact)view.getTag(R.id.contact_tag_data);

		if (onContacts)
		{
			final Intent i = new Intent(ContactsScreen.this, ContactInfoActivity.class);
			i.putExtra(ContactInfoActivity.contactIdExtra, result.getContactId());
			startActivity(i);
		}
		else 
		{
		    final String phoneNumber = getPhoneNumber(result);
		    
		    if ((phoneNumber != null) && (phoneNumber.length() != 0))
		    {
		    	CallActionHelper.call(phoneNumber, ContactsScreen.this);
		    }            	
		}
	}

	/**
	 * Returns the Contact's own number when set; otherwise queries the contacts provider by the
	 * contact's phone row id, limited to rows in a visible group, and takes the first match. If no
	 * row matches, the original null or empty value is returned, which callers treat as no number.
	 */
	private String getPhoneNumber(final Contact item)
	{
		String result = item.getNumber();
		
		if ((result == null) || (result.compareTo("") == 0))
		{
			final Uri CONTENT_URI = Phone.CONTENT_URI;
			final String IN_PROJECTION[] = new String[] {Phone.NUMBER};
			final String SELECTION = Phone.IN_VISIBLE_GROUP + " = '1' AND " +
	            					 Phone._ID + " = ? ";
	
			final String[] args = new String[1];		
			args[0] = Long.toString(item.getPhoneId());
			
			final Cursor cur = getContentResolver().query(CONTENT_URI, // The content URI of the phone contacts
                          			 IN_PROJECTION, 	 		  // The columns to return for each row
			                         SELECTION,                   // Selection criteria
			                         args, 	                      // Selection arguments
			                         null);                       // The sort order for the returned rows
			if (cur.moveToFirst()) 
			{
		        final int numberIdx = cur.getColumnIndex(Phone.NUMBER);
		        result = cur.getString(numberIdx);
			}
			
			// The cursor is closed whether or not a row was found.
			cur.close();		
		}

		rms.getCountryCode();

		return result;
	}	
}
