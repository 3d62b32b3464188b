/*
 * Hosts the main screen: a toolbar with a search field, a navigation drawer whose header shows the
 * user's email, phone and avatar, and a three-tab pager of favorites, contacts and recent calls.
 * Page changes go through showFragment, which stores the current fragment in a static field and
 * decides whether search is enabled. The search listener then forwards each changed query to that
 * fragment's filterContacts. The query text and its timestamp live on the activity, so onResume
 * can drop a search that has been idle too long. Drawer items and the floating button hand off to
 * the UiManager singleton, and an intent carrying EXTRA_EXIT restarts the app at StartupActivity.
 */
package com.brarotec.android.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import app.config.UiManager;
import app.ui.ThemedActivity;
import app.client.core.widget.AvatarDrawable;
import app.contact.dialog.TextCallback;
import app.contact.dialog.ContactDetailDialogFragment;
import app.contact.dialog.ContactListFragment2;
import app.contact.dialog.FavoritesFragment;
import app.contact.dialog.FragmentNavigator;
import app.contact.dialog.RecentFragment;
import app.callaudio.BluetoothHeadsetReceiver;
import app.session.SettingsManager;
import app.util.DialogUtils;
import app.util.DisplayUtils;
import app.util.AppUtils;

import app.util.Logger;

import com.brarotec.android.MainApplication;
import com.brarotec.android.R;
import com.brarotec.android.brarotec.BraroTecAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the navigator and contact-list callbacks itself, so contact fragments can ask it to
 * place a call or show contact details. It also receives dialog results, which is how the logout
 * confirmation reaches onDialogResult.
 */
public class MainActivity extends ThemedActivity implements BluetoothHeadsetReceiver.HeadsetStateListener,
                                                                    FragmentNavigator, ContactListFragment2.Callbacks, DialogUtils.DialogResultListener {

    public static final String TAG = "MainActivity";
    /**
     * Boolean intent extra; when it is true, onCreate and onNewIntent finish this activity and
     * restart the application at StartupActivity.
     */
    public static final String EXTRA_EXIT = "exit";

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance, currentActivity and finishInstance
     * see null while no main screen exists.
     */
    public static MainActivity instance;
    /**
     * The fragment that receives search text. It is static, so it is not tied to one activity
     * object, and setupViewPager and showFragment replace it.
     */
    public static Fragment currentFragment;

    public TabsAdapter pagerAdapter = null;
    public DrawerLayout drawerLayout;
    public SearchView searchView = null;
    public MenuItem searchItem = null;
    public Menu optionsMenu = null;
    public SearchQueryListener queryListener = null;

    /**
     * Becomes true only after a real photo file has been shown. The placeholder path leaves it
     * false, so each opening of the drawer tries the file again.
     */
    public boolean avatarLoaded = false;
    public ViewPager viewPager = null;

    public Menu navigationMenu = null;
    public MenuItem helpItem = null;

    /**
     * Set once in onCreate. When it is false, onCreateOptionsMenu hides the voice search item.
     */
    public boolean voiceSearchAvailable = false;

    public View headerView = null;

    /**
     * Value from AppUtils.now taken at the last accepted query change. onResume compares it
     * against a 300000 limit.
     */
    public long lastQueryTime = 0;
    public Class fragmentClass = null;
    /**
     * The last query forwarded to the fragment. onQueryTextChange compares new text against it,
     * ignoring case, to skip repeats.
     */
    public String query = "";

    public static MainActivity getInstance() {
        return instance;
    }

    public static Fragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * False while the shown fragment is not a TextCallback. In that state SearchQueryListener
     * still records the query but forwards nothing.
     */
    public boolean searchable = true;
    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /**
     * Makes a fragment current and resets search around it. A TextCallback fragment gets an empty
     * filter, the stored query is emptied and the search view is shown; any other fragment hides
     * the search view. Invalidating the options menu rebuilds it through onCreateOptionsMenu, and
     * the keyboard is hidden on every switch.
     */
    private void showFragment(Fragment fragment, Class type) {
        currentFragment = fragment;
        this.fragmentClass = type;

        if (null != currentFragment && currentFragment instanceof TextCallback) {
            searchable = true;
            ((TextCallback) currentFragment).filterContacts("");
            query = "";
            if (null != searchView) {
                searchView.setVisibility(View.VISIBLE);
            }
        } else {
            searchable = false;
            if (null != searchView) {
                searchView.setVisibility(View.GONE);
            }
        }

        supportInvalidateOptionsMenu();

        AppUtils.hideKeyboard(this);

    }

    /**
     * Shows the user's stored photo, or a placeholder bitmap when the file is absent. Once a photo
     * has been loaded it returns at once, so the drawer listener can call it on every opening
     * without decoding again.
     */
    private void loadAvatar(View headerView) {
        if (avatarLoaded)
            return;

        // The path is the app's files directory, a separator, the user id and ".jpg"; for a uid of
        // 42 the file name is 42.jpg.
        final String photoPath = MainApplication.getAppContext().getFilesDir().getPath() + File.separator + MainApplication.getDataStore().getUid() + ".jpg";

        ImageView imgProfilePic = (ImageView) headerView.findViewById(R.id.imgAvatar);

        File tempFile = new File(photoPath);
        if (tempFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(photoPath);

            imgProfilePic.setImageDrawable(new AvatarDrawable(bitmap));
            avatarLoaded = true;

        } else {
            Bitmap placeHolderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder);
            AvatarDrawable placeholderDrawable = new AvatarDrawable(placeHolderBitmap);

            imgProfilePic.setImageDrawable(placeholderDrawable);

        }
    }

    /**
     * Static bridge used by the drawer listener, which runs inside an anonymous class.
     */
    public static void refreshHelpItem(MainActivity obj) {
        obj.showHelpItem();
    }

    /**
     * Looks up the help item only the first time the navigation menu is available, caches it, and
     * then makes it visible. Before onCreate has stored navigationMenu, this does nothing.
     */
    private void showHelpItem() {

        if (null != navigationMenu && null == helpItem) {

            helpItem = navigationMenu.findItem(R.id.nav_help);

        }

        if (null != helpItem)
            helpItem.setVisible(true);
    }

    private void hideSoftKeyboard(View view) {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 101: result of the voice search request
        if (requestCode == 101 && resultCode == RESULT_OK) {

            // Only the first recognition candidate is used.
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String spokenText = results.get(0);
            if (!TextUtils.isEmpty(spokenText)) {
                // The spoken text fills the field without submitting. It is then passed straight
                // to the listener, so the current fragment filters at once.
                searchView.setQuery(spokenText, false);
                searchView.setIconified(false);
                queryListener.onQueryTextChange(spokenText);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        // Back first closes the drawer, then clears an expanded or non-empty search. Only when
        // neither applies does it send the task to the background instead of finishing, so the
        // activity stays alive.
        if (isDrawerOpen()) {
            drawerLayout.closeDrawers();
        } else if (null != searchView && (!searchView.isIconified() || !TextUtils.isEmpty(query))) {
            clearSearch();
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * Empties and collapses the search view, then sends an empty query to the listener, which
     * resets the stored query and unfilters the fragment. If the query was already empty, the
     * listener's repeat check makes that call return without doing anything.
     */
    private void clearSearch() {
        searchView.setQuery("", false);
        searchView.setIconified(true);
        searchView.clearFocus();

        queryListener.onQueryTextChange("");
        AppUtils.hideKeyboard(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Assigned before super.onCreate, so static lookups made while the superclass runs already
        // find this activity.
        instance = this;

        AppUtils.placeholder();

        super.onCreate(savedInstanceState);

        Logger.newBuilder("onCreate ").append((null == savedInstanceState) ? "without" : "with").append("saved instance").toString();

        Bundle bundle = getIntent().getExtras();
        boolean logout = false;

        if (null != bundle) {
            logout = bundle.getBoolean(EXTRA_EXIT, false);

            // Finishes before restarting and returns early, so no layout is inflated for an
            // activity that is going away.
            if (logout) {
                finish();
                AppUtils.restartApplication(this, StartupActivity.class);
                return;
            }
        }


        setContentView(R.layout.activity_main);

        // Set up the action bar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        actionBar.setDisplayHomeAsUpEnabled(true);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Each time the drawer opens, the help item is shown again and the avatar load is retried,
        // so changes made after onCreate appear without recreating the activity.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                MainActivity.refreshHelpItem(MainActivity.this);
                MainActivity.loadAvatarInto(MainActivity.this, getHeaderView(MainActivity.this));
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });


        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (null != navigationView) {
            setupNavigationView(navigationView);
            // Stored so showHelpItem can find the help entry, both now and on later drawer
            // openings.
            navigationMenu = navigationView.getMenu();

            showHelpItem();
        }


        viewPager = (ViewPager) findViewById(R.id.viewpager);
        if (null != viewPager)
            setupViewPager(viewPager, savedInstanceState);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiManager uiManager = UiManager.getInstance();
                uiManager.showDialer(MainActivity.getInstance());
            }
        });

        final TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        // Linking the tabs runs in a posted runnable, after onCreate has attached the adapter to
        // the pager.
        tabs.post(new Runnable() {
            @Override
            public void run() {
                tabs.setupWithViewPager(viewPager);
            }
        });

        // The first header view holds the email, phone and avatar views.
        headerView = navigationView.getHeaderView(0);
        TextView txtEmail = (TextView) headerView.findViewById(R.id.txtUserEmail);

        txtEmail = (TextView) headerView.findViewById(R.id.txtUserEmail);
        txtEmail.setText(SettingsManager.getEmail());

        TextView txtUserName = (TextView) headerView.findViewById(R.id.txtUsername);
        // The phone is shown with a leading plus; for example, a stored 15551234 is displayed as
        // +15551234.
        txtUserName.setText(Logger.newBuilder("+").append(SettingsManager.getPhone()).toString());

        loadAvatar(headerView);

        voiceSearchAvailable = SpeechRecognizer.isRecognitionAvailable(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning true with nothing inflated leaves the toolbar without actions while the drawer
        // is open.
        if (isDrawerOpen())
            return true;

        getMenuInflater().inflate(R.menu.main, menu);
        menu.setGroupVisible(R.id.menu_group_grid, false);
        optionsMenu = menu;


        searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        // Created once and kept across menu rebuilds. clearSearch and voice results call this same
        // object directly.
        if (null == queryListener)
            queryListener = new SearchQueryListener();

        if (null != searchView) {
            searchView.setOnQueryTextListener(queryListener);
            searchView.setOnCloseListener(queryListener);

            searchView.setQueryHint("Search Contacts");
        }

        if (!voiceSearchAvailable)
            menu.findItem(R.id.action_voicesearch).setVisible(false);

        return true;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Cleared after the superclass teardown, so static accessors stop returning this activity.
        instance = null;

    }

    @Override
    public void onNewIntent(Intent intent) {

        // Unlike onCreate, this branch does not return, so super.onNewIntent still runs after
        // finish.
        if (intent.getBooleanExtra(EXTRA_EXIT, false)) {
            finish();
            AppUtils.restartApplication(this, StartupActivity.class);
        }

        super.onNewIntent(intent);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home opens the drawer and consumes the event. The dialer and voice search cases break
        // out to the superclass call instead of returning true.
        switch (item.getItemId()) {
            case android.R.id.home:
                drawerLayout.openDrawer(GravityCompat.START);
                return true;
            case R.id.action_dialer: {
                UiManager uiManager = UiManager.getInstance();
                uiManager.showDialer(getInstance());
                break;
            }
            case R.id.action_voicesearch:
                UiManager.getInstance().startSpeechRecognition(this);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        UiManager.getInstance().promptFacebook(this);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Clear a search that has been idle for more than five minutes
        if (!TextUtils.isEmpty(query) && (AppUtils.now() - lastQueryTime) > 300000)
            clearSearch();
        // Runs on every resume, after the idle-search check.
        UiManager.getInstance().showPendingNotification(this);
    }

    /**
     * Builds three tabs in a fixed order: 0 favorites, 1 contacts, 2 recent. When favorites are
     * turned off in settings, a posted runnable moves the pager to contacts after the adapter is
     * attached. currentFragment is set here directly, so search has a target before any page
     * change is reported.
     */
    private void setupViewPager(ViewPager viewPager, Bundle savedInstanceState) {

        int index = 0;

        pagerAdapter = new TabsAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new FavoritesFragment(), "Favorites");
        pagerAdapter.addFragment(new ContactListFragment2(), "Contacts");
        pagerAdapter.addFragment(new RecentFragment(), "Recent");

        viewPager.addOnPageChangeListener(new PageChangeListener());
        viewPager.setAdapter(pagerAdapter);

        if (!SettingsManager.isShowFavorites()) {

            index = 1;

            viewPager.post(new SetPageRunnable(viewPager, index));
        }

        currentFragment = pagerAdapter.getItem(index);

    }

    private void setupNavigationView(NavigationView view) {

        // Closes the drawer before acting on the chosen item, and always reports the item as
        // selected.
        view.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {

                getDrawerLayout(MainActivity.this).closeDrawers();
                navigateTo(MainActivity.this, menuItem.getItemId());
                return true;
            }
        });

    }

    /**
     * Maps each drawer item id to a UiManager screen. Logout only opens a confirmation dialog,
     * whose answer arrives in onDialogResult. Ids not listed here do nothing.
     */
    private void navigateTo(int id) {

        switch (id) {

            case R.id.nav_account: {
                UiManager uiManager = UiManager.getInstance();
                uiManager.showAccount(this);

                break;
            }
            case R.id.nav_invite: {
                UiManager uiManager = UiManager.getInstance();
                uiManager.showReferral(MainActivity.this);

                break;
            }
            case R.id.nav_rateus: {
                UiManager uiManager = UiManager.getInstance();
                uiManager.showRateDialog(MainActivity.this, true);

                break;
            }
            case R.id.nav_callrecords: {
                UiManager uiManager = UiManager.getInstance();
                uiManager.showCallRecords(MainActivity.this);

                break;
            }
            case R.id.nav_buy: {
                UiManager uiManager = UiManager.getInstance();
                uiManager.showPayment(MainActivity.this);

                break;
            }
            case R.id.nav_rate: {
                UiManager uiManager = UiManager.getInstance();
                uiManager.showRateList(MainActivity.this);

                break;
            }
            case R.id.nav_help: {
                UiManager uiManager = UiManager.getInstance();
                uiManager.showTicketList(MainActivity.this);

                break;
            }
            case R.id.nav_about: {
                UiManager uiManager = UiManager.getInstance();
                uiManager.showAbout(MainActivity.this);

                break;
            }
            case R.id.nav_logout:
                // 5 identifies the logout confirmation dialog
                DialogUtils.showConfirmDialog(MainActivity.this, 5, this, true);
                break;
            case R.id.nav_conference:
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        Drawable d = DisplayUtils.loadDrawable(MainActivity.this, R.drawable.placeholder);
                        BraroTecAPI.testupload(d);
                    }
                };

                throw null;
            default:
                break;
        }

    }

    public static MainActivity currentActivity() {
        return instance;
    }

    /**
     * The static accessors below let listener classes and other code reach this activity's fields
     * through an explicit instance.
     */
    public static DrawerLayout getDrawerLayout(MainActivity obj) {
        return obj.drawerLayout;
    }

    public static boolean isSearchable(MainActivity obj) {
        return obj.searchable;
    }

    public static View getHeaderView(MainActivity obj) {
        return obj.headerView;
    }

    public static void loadAvatarInto(MainActivity obj, View headerView) {
        obj.loadAvatar(headerView);
    }

    public static TabsAdapter getPagerAdapter(MainActivity obj) {
        return obj.pagerAdapter;
    }

    public static String getQuery(MainActivity obj) {
        return obj.query;
    }

    /**
     * Returns the value just stored.
     */
    public static String setQuery(MainActivity obj, final String query) {
        obj.query = query;
        return obj.query;
    }

    public static long setLastQueryTime(MainActivity obj, long newTime) {
        obj.lastQueryTime = newTime;
        return obj.lastQueryTime;
    }

    public static void showFragment(MainActivity obj, Fragment fragment, Class type) {
        obj.showFragment(fragment, type);
    }

    public static void navigateTo(MainActivity obj, int id) {
        obj.navigateTo(id);
    }

    /**
     * Does nothing when no main screen currently exists.
     */
    public static void finishInstance() {
        if (null != instance) {
            instance.finish();
        }
    }

    /**
     * Deferred page switch used by setupViewPager; the pager and position are fixed when it is
     * constructed.
     */
    public class SetPageRunnable implements Runnable {
        public ViewPager pager;
        public int position;
        @Override
        public void run() {
            pager.setCurrentItem(position);
        }

        public SetPageRunnable(ViewPager pager, int position) {
            this.pager = pager;
            this.position = position;
        }

    }

    /**
     * Each page selection makes the adapter's fragment at that position current through
     * showFragment, which clears the query and updates the search view's visibility.
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {

        public int lastPosition;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            MainActivity.showFragment(MainActivity.this, MainActivity.getPagerAdapter(MainActivity.this).getItem(position), null);

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Funnels submit, text change and close into one path that stores the query and filters the
     * current fragment.
     */
    public class SearchQueryListener implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

        @Override
        public boolean onQueryTextSubmit(String s) {
            return onQueryTextChange(s);
        }

        @Override
        public boolean onQueryTextChange(String newText) {

            // Repeat check that ignores case: going from "Ann" to "ann" returns here, without
            // refreshing the idle timer or filtering again.
            if (MainActivity.getQuery(MainActivity.this).equalsIgnoreCase(newText))
                return false;

            MainActivity.setLastQueryTime(MainActivity.this, AppUtils.now());
            MainActivity.setQuery(MainActivity.this, newText);

            if (isSearchable(MainActivity.this)) {
                if (null != MainActivity.getCurrentFragment()) {
                    // Any exception from the cast or the filter is swallowed. The stored query is
                    // then already updated, but the list stays as it was.
                    try {
                        ((TextCallback) MainActivity.getCurrentFragment()).filterContacts(MainActivity.getQuery(MainActivity.this));
                    } catch (Exception ex) {

                    }
                }
            }


            // Returning false lets the SearchView apply its default handling as well.
            return false;
        }

        @Override
        public boolean onClose() {

            // Closing the search clears the filter. Returning false leaves the view's own close
            // behaviour in place.
            onQueryTextChange("");

            return false;
        }

    }

    /**
     * Keeps fragments and titles in two parallel lists filled by addFragment, so position i in one
     * matches position i in the other. getItem returns the stored instance rather than creating a
     * new one.
     */
    public static class TabsAdapter extends FragmentPagerAdapter {
        public final List<Fragment> fragments = new ArrayList<>();
        public final List<String> titles = new ArrayList<>();

        public TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode) {

        // 5 identifies the logout confirmation dialog
        if (5 == requestCode) {
            // Logout starts only when the logout dialog returns result code 1; any other answer
            // leaves the session as it is.
            if (1 == resultCode) {

                BraroTecAPI.getInstance().logout();

            }
        }
    }

    @Override
    public void onStateChanged(boolean connected, boolean serviceConnected) {
    }


    @Override
    public void reset() {
      
    }

    @Override
    public void callContact(long userId, String contactName, String contactNumber, int type){
        // Numbers that settings mark as test numbers go straight to startCall, with -1L passed
        // after the user id. All other numbers are started through startCallByContact.
        if (SettingsManager.isTestCallNumber(contactNumber)) {
            UiManager.getInstance().startCall(this, contactNumber, contactName, userId, -1L, type);
        } else {
            UiManager.getInstance().startCallByContact(this, userId, contactName, contactNumber, type);
        }
      
    }

    @Override
    public void showContactDetails(Uri contactUri) {
      
        // The contact URI travels in the dialog's arguments under a fixed string key.
        Bundle args = new Bundle();
        args.putParcelable("com.brarotec.android.ui.EXTRA_CONTACT_URI", contactUri);
        ContactDetailDialogFragment dialog = new ContactDetailDialogFragment();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "Dialog");
    }

    @Override
    public List<Class> getBackStack() {
        return null;
    }

    @Override
    public void popFragment(){

    }

    @Override
    public void showFragment(Fragment fragment, Class type, boolean addToBackStack) {
// Requests without addToBackStack are ignored. Requests with it are shown through the two-argument
// showFragment, and no stack is kept.
if(addToBackStack){
    showFragment(fragment, type);}
    }

}
