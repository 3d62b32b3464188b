/*
 * Hosts four action-bar tabs (dialer, contacts, online contacts and call records), each backed by
 * a support fragment that is found by the tab's tag or created on first selection. onTabSelected
 * swaps the visible fragment in one transaction and then calls applyOrientationForTab. That method
 * acts only while resumed is true, which onResume sets and onPause clears. The selected tab
 * position is kept in the saved instance state and reapplied in onResume, where it overrides the
 * tabToShow intent extra. runOnUi refreshes the list when the contacts or online tab is showing.
 */
package com.brarotec.android;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.WindowManager;
import android.support.v4.app.ListFragment;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import app.config.UiManager;
import app.contact.dialog.CallRecordsFragment;
import app.contact.dialog.DialerFragment;
import app.util.AppUtils;

public class ActionBarCallTabView extends BraroTecBaseUiActivity implements ActionBar.TabListener {
	/**
	 * These positions match the order in which onCreate adds the tabs, and onTabSelected, runOnUi
	 * and onSearchRequested switch on them.
	 */
	public static final int dialerTabIndex = 0;
	public static final int contactsTabIndex = 1;
	public static final int onlineTabIndex = 2;
	public static final int callRecordsTabIndex = 3;
	public static final String dialerTabTag = "DialerTab";
	public static final String contactsTabTag = "ContactsTab";
	public static final String callRecordsTabTag = "CallRecordsTab";
	public static String onlineTabTag = "OnlineTab";
	/**
	 * Intent extra holding the tab position to select on resume; -1 or a value outside the tab
	 * count is ignored.
	 */
	public static String tabToShowExtra = "tabToShow";


	private int savedRequestedOrientation = -1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        super.setScreenId(27);
    	getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		super.setContentView(R.layout.call_record);
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Icons are always set; tab text is added only when shouldShowTabText returns true.
		boolean showText = AppUtils.shouldShowTabText(this);
        Tab tab = actionBar.newTab().setIcon(R.drawable.ic_menu_dialer_holo_dark)
        			.setTag(dialerTabTag).setTabListener(this);
        if(showText) {
        	tab.setText(R.string.tab_name_dialer);
        }
        actionBar.addTab(tab);

        tab = actionBar.newTab().setIcon(R.drawable.ic_menu_contacts_holo_dark)
				.setTag(contactsTabTag).setTabListener(this);
        if(showText) {
        	tab.setText(R.string.tab_name_contacts);
        }
        actionBar.addTab(tab);

        tab = actionBar.newTab().setIcon(R.drawable.ic_menu_friends_holo_dark)
				.setTag(onlineTabTag).setTabListener(this);
        if(showText) {
        	tab.setText(R.string.dialog_title_online);
        }
        actionBar.addTab(tab);

        tab = actionBar.newTab().setIcon(R.drawable.ic_menu_recent_holo_dark)
				.setTag(callRecordsTabTag).setTabListener(this);
        if(showText) {
        	tab.setText(R.string.tab_name_records);
        }
        actionBar.addTab(tab);

        // Any exception here leaves the fields at their earlier values.
        if(null != savedInstanceState) {
	    	try {
	    		savedRequestedOrientation = savedInstanceState.getInt("orn");
	    		selectedTabPosition = savedInstanceState.getInt("tab", -1);
	    	} catch(Exception e) {
	    	}
        }
    }

	private boolean resumed = false;
	private Fragment currentFragment = null;
	/**
	 * Tab position to restore, or -1 for none; set from the saved state and read in onResume.
	 */
	private int selectedTabPosition = -1;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Read from the action bar at save time so the same tab comes back after recreation.
		selectedTabPosition = getActionBar().getSelectedTab().getPosition();
		outState.putInt("tab", selectedTabPosition);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	try {
    		selectedTabPosition = savedInstanceState.getInt("tab", -1);
    	} catch(Exception e) {
    	}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Set this before any tab is selected below, because applyOrientationForTab does nothing
		// while resumed is false.
		resumed = true;
        runOnUi(UiManager.getInstance().getState());
		ActionBar actionBar = getActionBar();

		int currentTabPosition = actionBar.getSelectedTab().getPosition();
		int tabToShow = getIntent().getIntExtra(tabToShowExtra, -1);

		// Example: launched with tabToShow 3 and no saved state, tab 0 is selected at first, so
		// tab 3 gets selected and its listener applies the orientation; a saved position of 1
		// would win over the extra.
		if(selectedTabPosition >= 0) {
			tabToShow = selectedTabPosition;
		}

		if(tabToShow >= 0 && tabToShow < actionBar.getTabCount() && currentTabPosition != tabToShow) {
			actionBar.selectTab(actionBar.getTabAt(tabToShow));
		} else {
			// With no tab change onTabSelected does not run, so the orientation for the current
			// tab is applied here.
			applyOrientationForTab(actionBar.getSelectedTab().getPosition());
		}
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
	}

	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction platformTransaction) {
		FragmentManager fragmentManager = this.getSupportFragmentManager();
		// The tabs hold support fragments, so their own transaction does the work
		android.support.v4.app.FragmentTransaction ft = fragmentManager.beginTransaction();
		// Stays true when an existing fragment is reused; newly created fragments are added instead
		boolean showControl = true;
		Fragment f = fragmentManager.findFragmentByTag((String)tab.getTag());

		// A fragment is created only when none is registered under the tab's tag; the tab position
		// picks its class.
		if(null == f) {
			switch(tab.getPosition()) {
				case dialerTabIndex:
					f = Fragment.instantiate(this, DialerFragment.class.getName());
					showControl = false;
					break;
				case contactsTabIndex:
				case onlineTabIndex:
					f = Fragment.instantiate(this, ContactsFragment.class.getName());
					// The contacts and online tabs share ContactsFragment; the online one is
					// marked by the listToShow argument that isOnlineList reads.
					if(onlineTabIndex == tab.getPosition()) {
						Bundle args = f.getArguments();
						if(null == args) {
							args = new Bundle();
						}
						args.putString("listToShow", "online");
						f.setArguments(args);
					}
					showControl = false;
					break;
				case callRecordsTabIndex:
					f = Fragment.instantiate(this, CallRecordsFragment.class.getName());
					showControl = false;
					break;
				default:
					break;
			}

		}

    	// On API 13 and later the outgoing fragment is detached, on older versions hidden; in both
    	// cases it stays in the manager under its tag for reuse.
    	if(null != currentFragment && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
    		ft.detach(currentFragment);
    	} else if(null != currentFragment) {
    		ft.hide(currentFragment);
    	}

    	if(showControl) {
	    	if(null != currentFragment && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
	    		ft.attach(f);
	    	} else if(null != currentFragment) {
	    		ft.show(f);
	    	}
    	} else {
    		// Adding under the tab's tag is what lets findFragmentByTag return this fragment on
    		// the next selection.
    		ft.add(R.id.content_container_ctv, f, (String)tab.getTag());
    	}
    	// Kept so the next selection can detach or hide it.
    	currentFragment = f;
    	ft.commit();
    	applyOrientationForTab(tab.getPosition());
	}

	private void applyOrientationForTab(int tabPosition) {
		if(resumed) {
			int o = getRequestedOrientation();
			Configuration c = getResources().getConfiguration();

			// The dialer tab is kept in portrait unless a hardware keyboard is exposed
			if(dialerTabIndex == tabPosition && ActivityInfo.SCREEN_ORIENTATION_PORTRAIT != o &&
					c.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if((dialerTabIndex != tabPosition) && ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED != o) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		}
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
	}

	@Override
	public boolean onSearchRequested() {
		// Every case leaves rv unchanged, so this returns false for all tabs.
		boolean rv = false;
		ActionBar actionBar = getActionBar();
		Tab currentTab = actionBar.getSelectedTab();
		switch(currentTab.getPosition()) {
			case dialerTabIndex:
				break;
			case contactsTabIndex:
			case onlineTabIndex:
				break;
			case callRecordsTabIndex:
				break;
			default:
				break;
		}
		return rv;
	}

	@Override
	public final void runOnUi(int what) {
		super.runOnUi(what);
		ActionBar actionBar = getActionBar();
		Tab currentTab = actionBar.getSelectedTab();
		// After the base handling only the contacts and online tabs act: the fragment found by the
		// tab's tag reloads its cursor.
		switch(currentTab.getPosition()) {
			case dialerTabIndex:
				break;
			case contactsTabIndex:
			case onlineTabIndex:
				FragmentManager fragmentManager = this.getSupportFragmentManager();
				Fragment f = fragmentManager.findFragmentByTag((String)currentTab.getTag());
				if(null != f && f instanceof ContactsFragment) {
					((ContactsFragment)f).refresh();
				}
				break;
			case callRecordsTabIndex:
				break;
			default:
				break;
		}
	}

	/**
	 * The contacts and online tabs: the phone's numbers, or with "listToShow" = "online" the
	 * contacts that use the app; a tap calls the number.
	 */
	public static class ContactsFragment extends ListFragment {

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			refresh();
		}

		boolean isOnlineList() {
			// A fragment without arguments, or with any other listToShow value, shows the phone's
			// numbers.
			return getArguments() != null && "online".equals(getArguments().getString("listToShow"));
		}

		public void refresh() {
			// Also called from runOnUi, so it returns early when the fragment has no activity.
			if (getActivity() == null) {
				return;
			}
			android.database.Cursor cursor;
			if (isOnlineList()) {
				// The online list reads data rows of the app's own profile MIME type, sorted by
				// display name; data1 is shown as the second line and dialled on tap.
				cursor = getActivity().getContentResolver().query(android.provider.ContactsContract.Data.CONTENT_URI,
						new String[] {"_id", "display_name", "data1"}, android.provider.ContactsContract.Data.MIMETYPE + " = ?",
						new String[] {"vnd.android.cursor.item/vnd.brarotec.profile"}, "display_name");
			} else {
				cursor = getActivity().getContentResolver().query(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						new String[] {"_id", "display_name", "data1"}, null, null, "display_name");
			}
			// The first call creates the adapter; later calls swap in the new cursor with
			// changeCursor, which closes the old one.
			SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
			if (adapter == null) {
				setListAdapter(new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, cursor,
						new String[] {"display_name", "data1"}, new int[] {android.R.id.text1, android.R.id.text2}));
			} else {
				adapter.changeCursor(cursor);
			}
		}

		@Override
		public void onListItemClick(ListView l, android.view.View v, int position, long id) {
			// The adapter's item is the cursor moved to the tapped row, so data1 is that row's
			// number.
			android.database.Cursor c = (android.database.Cursor) l.getItemAtPosition(position);
			CallActionHelper.call(c.getString(c.getColumnIndex("data1")), getActivity());
		}

		@Override
		public void onDestroy() {
			// Passing null closes the current cursor before the fragment is destroyed.
			SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
			if (adapter != null) {
				adapter.changeCursor(null);
			}
			super.onDestroy();
		}
	}
}
