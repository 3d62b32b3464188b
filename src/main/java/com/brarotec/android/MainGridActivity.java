/*
 * Runs the main menu: a grid whose positions 0 to 5 each open a screen through UiManager, plus an
 * options menu that opens screens, logs out, searches or asks before quitting. The column count
 * depends on rotation and on screen size. Badges on cells 1 and 3 are read on each resume and
 * again by content observers, which live only between onResume and onPause. After each resume, a
 * delayed OrientationCheckTask stores the grid's laid-out height for the current orientation in
 * rms2 when none is stored yet.
 */
package com.brarotec.android;

import app.config.UiManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.brarotec.android.utils.ActivityStateTracker;
import app.util.AppUtils;
import com.brarotec.android.utils.StartupHelper;
import com.brarotec.android.widget.MainGridAdapter;

import java.lang.reflect.Method;
import java.util.Map.Entry;
import java.util.Set;

public class MainGridActivity extends BraroTecBaseUiActivity implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener
{
    /**
     * Set to the newest instance in onCreate and set to null in onDestroy.
     */
    public static Context activeInstance; 
    /**
     * Filled once in onCreate by hasRotationMethod; decides whether column counts come from
     * getRotation or from getOrientation.
     */
    private boolean hasRotationApi = false;
    
    BraroTecRMS rms2 = null;
    private ContentValues settings = null;
    private boolean settingsLoaded = false;
    
    /**
     * portraitColumns can be raised to 3 by onResume on large screens, and nothing lowers it
     * again.
     */
    private int landscapeColumns = 3;
    private int portraitColumns = 2;
    private Handler handler = new Handler();
    private DataObserver contactsObserver = null;
    private UidObserver uidObserver = null;
    private StatusObserver statusObserver = null;
    private boolean resumed = false;
    /**
     * Holds the last OrientationCheckTask built; onPause and onConfigurationChanged remove it from
     * handler so it cannot fire after the screen pauses or while the layout changes.
     */
    Runnable pendingAction = null;
    /**
     * Orientation whose grid height OrientationCheckTask last stored, or -1 if none. It survives
     * recreation under the bundle key "orn".
     */
    private int savedOrientation = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ActivityStateTracker.update();
        super.setScreenId(6);
        resumed = true;
        activeInstance = this;

        // The same store is handed to the adapter below, so cells and this activity read the same
        // UID, heights and login state.
        rms2 = ((BraroTec) getApplication()).getRms();
        setContentView(R.layout.main_menu);

        GridView gridView = (GridView) findViewById(R.id.main_grid_view);

        gridView.setAdapter(new MainGridAdapter(this, rms2));
        hasRotationApi = hasRotationMethod();

        gridView.setOnItemClickListener(this);
        gridView.setOnTouchListener(new GridTouchListener(this));
        if(savedInstanceState != null){
            try{
                // Bundle.getInt returns 0 when "orn" is absent, so a bundle without the key gives
                // 0, not -1.
                savedOrientation = savedInstanceState.getInt("orn");
            }catch (Exception e) {
            }
        }
        // The observers are built once and reuse handler, which was created with the activity on
        // the main thread, so their onChange callbacks run on the UI thread.
        contactsObserver = new DataObserver(this, handler);
        uidObserver = new UidObserver(this, handler);        
        statusObserver = new StatusObserver(this, handler);        
    }
    /**
     * Schedules an orientation check after 150 ms if no drawable height is known yet.
     * @param orientation
     */
    private void scheduleOrientationCheck(int orientation){
        pendingAction = new OrientationCheckTask(this, orientation);
        boolean portrait = (orientation == Configuration.ORIENTATION_PORTRAIT);
        try{
            if(rms2.getMaxDrawableHeight(portrait) == 0){
                handler.postDelayed(pendingAction, 150);        
            }
        }catch(Exception e){
            
        }
    }
    @Override
    protected void onPostResume() {
        super.onPostResume();
        updateMenuVisibility();
        // This duplicates scheduleOrientationCheck. The 150 ms delay gives the grid time to be
        // laid out so that OrientationCheckTask sees a nonzero height.
        Display display = getWindowManager().getDefaultDisplay();
        int orientation = resolveOrientation(display);
        pendingAction = new OrientationCheckTask(this, orientation);
        boolean portrait = (orientation == Configuration.ORIENTATION_PORTRAIT);
        try{
            // A task is posted only when no height is stored yet for this orientation. On a first
            // portrait launch 0 comes back, the task runs 150 ms later and, if the grid is 800 px
            // tall, stores 800 for portrait. A failure from rms2 is swallowed so resume still
            // completes.
            if(rms2.getMaxDrawableHeight(portrait) == 0){
                handler.postDelayed(pendingAction, 150);        
            }
        }catch(Exception e){
            
        }
    }
    @Override
    protected void onResume() 
    {
        super.onResume();
        GridView gridView = (GridView) findViewById(R.id.main_grid_view);

        Display myDisplay = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm= new DisplayMetrics();; 
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        double x = 0, y = 0;
        DisplayMetrics dm2 = new DisplayMetrics();
         getWindowManager().getDefaultDisplay().getMetrics(dm2);
         // Pixels divided by dots per inch gives inches, and the diagonal follows from Pythagoras,
         // truncated to an int. At 1280x800 px and 213 dpi: 6.01 and 3.76 in,
         // sqrt(36.1+14.1)=7.08, so 7.
         x = Math.pow(dm2.widthPixels/dm2.xdpi,2);
         y = Math.pow(dm2.heightPixels/dm2.ydpi,2);
         int diagonal= (int)Math.sqrt(x+y);
         // A diagonal of at least 6 in at 160 dpi or more switches portrait to 3 columns, so the 7
         // in example above gets 3.
         if(diagonal >= 6 && dm.densityDpi >= 160)
         {
             portraitColumns = 3;
         }
        if(hasRotationApi)
        {
            try{
                // Rotations 0 and 180 use portraitColumns and 90 and 270 use landscapeColumns. An
                // exception leaves the current column count as it was.
                if(myDisplay.getRotation()==Surface.ROTATION_0 || myDisplay.getRotation() ==Surface.ROTATION_180)
                {
                    gridView.setNumColumns(portraitColumns);
                }
                else if(myDisplay.getRotation()==Surface.ROTATION_90 || myDisplay.getRotation() ==Surface.ROTATION_270)
                {
                    gridView.setNumColumns(landscapeColumns);
                }
            }catch (Exception e) {
            }
        }
        else
        {
            int myDeviceOrientation = myDisplay.getOrientation();
            // When the display reports 0, the configuration's orientation is used instead.
            if(myDeviceOrientation == 0){
                myDeviceOrientation= getResources().getConfiguration().orientation;
            }
            if(myDeviceOrientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                gridView.setNumColumns(landscapeColumns);
            }
            else 
            {
                gridView.setNumColumns(portraitColumns);
            }
        }
        
        // Rebinds the last grid cell, if it is laid out, before the badges are read.
        getActionBarHelper();
        StartupHelper startupHelper = StartupHelper.getInstance(this);
        // Despite its name, uid holds the badge count for rms2's user, not a user id.
        int uid = startupHelper.getBadgeCount(rms2.getUID());
        Uri onlineNumberUri = startupHelper.getContentUri(rms2.getUID(), null);
        final MainGridAdapter myAdapter =  (MainGridAdapter) gridView.getAdapter();
        // Cell 1 shows the count from StartupHelper and cell 3 the status count from UiManager.
        // Each cell is redrawn only when updateBadge reports true.
        if ( myAdapter.updateBadge( 1, uid ) )
        {
            refreshCell( 1 );
        }
        UiManager am = UiManager.getInstance();
        int statusID = am.getStatusCount();
        
        if ( myAdapter.updateBadge( 3, statusID ) )
        {
            refreshCell( 3 );
        }
        
        // Registered on every resume and unregistered in onPause, so badges follow changes only
        // while the screen is in front. Passing true also reports changes under child URIs of each
        // one.
        getContentResolver().registerContentObserver(ContactsContract.Data.CONTENT_URI, true, contactsObserver);
        getContentResolver().registerContentObserver(onlineNumberUri, true, uidObserver);
        getContentResolver().registerContentObserver(UiManager.STATUS_URI, true, statusObserver);
    }
    @Override
    protected void onPause() {
        // The pending height check is dropped first, so it cannot run against a paused screen.
        if(pendingAction != null){
            handler.removeCallbacks(pendingAction);
        }
        super.onPause();
        getContentResolver().unregisterContentObserver(contactsObserver);
        getContentResolver().unregisterContentObserver(uidObserver);
        getContentResolver().unregisterContentObserver(statusObserver);   
        resumed = false;
    }
    protected void onSaveInstanceState(Bundle outState) {
        // Written before super, so the base class saves its own state in the same bundle.
        outState.putInt("orn", savedOrientation);
        super.onSaveInstanceState(outState);    
    }
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try{
            // As in onCreate, a missing key gives 0. Exceptions are swallowed so restoring still
            // reaches super.
            savedOrientation = savedInstanceState.getInt("orn");
        }catch (Exception e) {
        }
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * The platform calls this only for changes the activity handles itself; for other changes the
     * activity is recreated and onResume sets the columns instead.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        
        // A queued height check would measure the grid while it is being laid out for the other
        // orientation, so it is removed.
        if(pendingAction != null){
            handler.removeCallbacks(pendingAction);
        }
        int orientation = newConfig.orientation;
        GridView gridView = (GridView) findViewById(R.id.main_grid_view);
        if(gridView != null){
    
            // Takes the orientation straight from the new configuration, unlike onResume, and uses
            // portraitColumns as onResume last left it, 2 or 3.
            if(orientation == Configuration.ORIENTATION_LANDSCAPE){
                gridView.setNumColumns(landscapeColumns);
            }
            else{
                gridView.setNumColumns(portraitColumns);
            }
            
        }
        gridView.postInvalidate();
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        getMenuInflater().inflate( R.menu.main, menu );
        // The whole main group is hidden and only the search item is shown again.
        menu.setGroupVisible(R.id.menu_group_main, false);
        MenuItem item = menu.findItem(R.id.menu_search);
        
        if ( item != null ){
            item.setVisible(true);
        }
        updateMenuVisibility();
        return super.onCreateOptionsMenu(menu);
    }
    private void updateMenuVisibility(){
        // Below API 11 there is no action bar, so the search control is looked up among the
        // activity's views and made visible.
        if(Build.VERSION.SDK_INT < 11){
            View v = findViewById(R.id.menu_search);
            if(v != null){
                v.setVisibility(View.VISIBLE);
            }
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
        MenuItem item = menu.findItem(R.id.menu_logout);
        // Only the non-activated state changes visibility, as grid cell 4 does: login is shown and
        // logout hidden. When activated, the inflated defaults stay.
        if (!AppUtils.isActivated(MainGridActivity.this)){
            if(item != null)
            {
                item.setVisible(false);
            }
            MenuItem item2 = menu.findItem(R.id.menu_login);
            if(item2 != null)
            {
                item2.setVisible(true);
            }

        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        UiManager manager = UiManager.getInstance();
        // choice only records the screen id; openScreen receives the same value.
        int choice = 0;
        
        switch( item.getItemId() )
        {
            case 2131296507:
                choice = 31;
                manager.openScreen(choice);
                break;

            case R.id.menu_login:
                
                choice = 10;
                manager.openScreen(choice);
                break;
                
            
            case R.id.menu_logout:
                // Logout calls OptionsScreen.logout with rms2 at once and opens no screen.
                choice = 32;
                OptionsScreen.logout(rms2);
                break;
                
            case R.id.menu_purchase:
                choice = 15;
                manager.openScreen(choice);
                break;
                
            case R.id.menu_settings:
                choice = 14;
                manager.openScreen(choice);
                break;

            case R.id.menu_active_calls:
                choice = 33;
                manager.openScreen(choice);
                break;

            case R.id.menu_quit:
                // One listener serves both buttons and forwards to onClick, which dismisses on the
                // negative button and finishes the activity on the positive one.
                final ExitDialogListener obl = new ExitDialogListener(this);
                manager.createDialog("VoxLink", "Would you like to exit VoxLink? Do note that you may not be able to receive incoming calls or messages over VoxLink once you exit.", true,  "No", obl, "Yes",obl).show();
                break;
            case R.id.menu_search:
                manager.openSearch(this);
                break;
            default:
                break;
        }
        
        // Returns false for every item, so the platform's normal menu handling also goes on.
        return false;
    }
    @Override
    public void onBackPressed() {
        // Back navigation goes through UiManager instead of the default handling in super.
        UiManager.getInstance().goBack();
    }
    /*
     * Checks whether Display.getRotation() is available on this platform.
     */
    private static boolean hasRotationMethod() 
    {
        // Scans Display's public methods for the name getRotation by reflection; any exception, or
        // no match, gives false.
        boolean result = false;
        try
        {
            Method[] methods = Display.class.getMethods( );
            for( Method method : methods )
            {
                if ( method.getName( ).compareTo("getRotation" ) == 0  )
                {
                    result = true;
                    break;
                }
            }
        }catch (Exception e) {
        }
        return result;
    }
    private int getScreenDiagonal(){
        double x = 0, y = 0;
        DisplayMetrics dm2 = new DisplayMetrics();
         getWindowManager().getDefaultDisplay().getMetrics(dm2);
         x = Math.pow(dm2.widthPixels/dm2.xdpi,2);
         y = Math.pow(dm2.heightPixels/dm2.ydpi,2);
         int diagonal= (int)Math.sqrt(x+y);
         return diagonal;
    }
    private void updateColumns(GridView gridView){
        Display myDisplay = getWindowManager().getDefaultDisplay();
        DisplayMetrics dm= new DisplayMetrics();; 
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        double x = 0, y = 0;
        DisplayMetrics dm2 = new DisplayMetrics();
         getWindowManager().getDefaultDisplay().getMetrics(dm2);
         x = Math.pow(dm2.widthPixels/dm2.xdpi,2);
         y = Math.pow(dm2.heightPixels/dm2.ydpi,2);
         int diagonal= (int)Math.sqrt(x+y);
         if(diagonal >= 6 && dm.densityDpi >= 160)
         {
             portraitColumns = 3;
         }
        if(hasRotationApi)
        {
            try{
                if(myDisplay.getRotation()==Surface.ROTATION_0 || myDisplay.getRotation() ==Surface.ROTATION_180)
                {
                    gridView.setNumColumns(portraitColumns);
                }
                else if(myDisplay.getRotation()==Surface.ROTATION_90 || myDisplay.getRotation() ==Surface.ROTATION_270)
                {
                    gridView.setNumColumns(landscapeColumns);
                }
            }catch (Exception e) {
            }
        }
        else
        {
            int myDeviceOrientation = myDisplay.getOrientation();
            if(myDeviceOrientation == 0){
                myDeviceOrientation= getResources().getConfiguration().orientation;
            }
            if(myDeviceOrientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                gridView.setNumColumns(landscapeColumns);
            }
            else 
            {
                gridView.setNumColumns(portraitColumns);
            }
        }
    }
    /*
     * Returns the orientation of the current configuration.
     */
    private int resolveOrientation(Display display){
        display.getOrientation();
        // Only the configuration's orientation is returned, so the value matches
        // Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE as its callers expect.
        return getResources().getConfiguration().orientation;
    }
    @Override
    protected void onDestroy() {
        // Cleared so the static field stops pointing at a destroyed activity.
        activeInstance = null;
        super.onDestroy();
    }
    public void onClick(DialogInterface dialog, int which) 
    {
        if (DialogInterface.BUTTON_NEGATIVE == which)
        {
            dialog.dismiss();
        }
        else if (DialogInterface.BUTTON_POSITIVE == which)
        {
            this.finish();
        }
    }
    
    /*
     *  Copies changed non-numeric values of already known keys into the current settings.
     */
    private void mergeSettings( ContentValues settings )
    {
        Set <Entry<String, Object>> items = settings.valueSet();
        for(Entry<String, Object> item: items)
        {
            if ( this.settings.containsKey(item.getKey()) )
            {
                try
                {
                    Integer.parseInt(this.settings.getAsString(item.getKey()));
                    Integer.parseInt((String)item.getValue());
                }
                catch (NumberFormatException e)
                {
                    if ( !this.settings.getAsString(item.getKey()).equalsIgnoreCase((String)item.getValue()) )
                    {
                        this.settings.remove(item.getKey());
                        this.settings.put(item.getKey(), (String) item.getValue());
                    }
                } 
                catch (Exception e) 
                {
                }
            }
        }
        settingsLoaded = true;
    }
    
    private String showToast(String key)
    {
        String returnVal = "";
        if ( settings.containsKey(key) )
        {
            returnVal = settings.getAsString(key);
        }
        return returnVal;
    }

    private int getIntSetting( String settingName ) 
    {
        int setting = 0;
        if ( this.settings.containsKey( settingName ) )
        {
            setting = settings.getAsInteger( settingName );
        }
        return setting;
    }

    private boolean isSettingsLoaded( )
    {
        return settingsLoaded;
    }

    @Override
    public void onItemClick( AdapterView parent, View v, int position, long id ) 
    {
        UiManager manager = UiManager.getInstance();
        // Positions outside 0 to 5 fall through to default and do nothing.
        switch( position )
        {
            case 0:
                manager.openScreen(12);
                break;

            case 1:
                manager.openScreen(18);
                break;
            case 2:

                manager.openScreen(28);
                break;
                
            case 3:

                
                manager.openScreen(11);
                break;
                
            case 4:
                
                // Cell 4 acts as login before activation and as logout after it, the same split
                // onPrepareOptionsMenu makes for the menu.
                if(!AppUtils.isActivated(MainGridActivity.this)){
                    manager.openScreen(10);
                }else{
                    OptionsScreen.logout(rms2);
                }
                break;
                
            case 5:

                
                manager.openScreen( 25 );
                break;
                
            default:
                
                break;
        }
    }
    public final void getActionBarHelper(){
        GridView gridView = (GridView) findViewById(R.id.main_grid_view);
        // getChildAt counts only laid-out children, so before the first layout av1 is null and
        // nothing is bound.
        View av1 = gridView.getChildAt(gridView.getCount() - 1);
        if(av1 != null){
             ((MainGridAdapter) gridView.getAdapter() ).bindLastCell( (RelativeLayout)av1, null );
        }   
    }
    

     /**
      * cellId serves both as the adapter position and as the child index. The two match only while
      * the grid's first visible item is position 0; if the child is not laid out, nothing is
      * redrawn.
      */
     final void refreshCell( final int cellId )
     {
         GridView gridView = (GridView) findViewById( R.id.main_grid_view );
         final View av1 = gridView.getChildAt( cellId );
         if( av1 != null )
         {
             ((MainGridAdapter) gridView.getAdapter() ).bindCell( cellId, (RelativeLayout)av1, null );
         }
     }

    /** Contacts changed: the contacts cell is drawn again. */
    static class DataObserver extends android.database.ContentObserver {
        final MainGridActivity activity;

        DataObserver(MainGridActivity activity, Handler handler) {
            super(handler);
            this.activity = activity;
        }

        @Override
        public void onChange(boolean selfChange) {
            // No badge changes here; cell 2 is simply bound again from the adapter.
            activity.refreshCell(2);
        }
    }

    /** The user's data changed: the messages badge is read again. */
    static class UidObserver extends android.database.ContentObserver {
        final MainGridActivity activity;

        UidObserver(MainGridActivity activity, Handler handler) {
            super(handler);
            this.activity = activity;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Reads the count exactly as onResume does, so cell 1 shows the same number whichever
            // path updates it.
            int count = StartupHelper.getInstance(activity).getBadgeCount(activity.rms2.getUID());
            GridView gridView = (GridView) activity.findViewById(R.id.main_grid_view);
            if (((MainGridAdapter) gridView.getAdapter()).updateBadge(1, count)) {
                activity.refreshCell(1);
            }
        }
    }

    /** A new status (message, call): the calls badge is read again. */
    static class StatusObserver extends android.database.ContentObserver {
        final MainGridActivity activity;

        StatusObserver(MainGridActivity activity, Handler handler) {
            super(handler);
            this.activity = activity;
        }

        @Override
        public void onChange(boolean selfChange) {
            GridView gridView = (GridView) activity.findViewById(R.id.main_grid_view);
            // Redraws cell 3 only when updateBadge reports that the status count changed.
            if (((MainGridAdapter) gridView.getAdapter()).updateBadge(3, UiManager.getInstance().getStatusCount())) {
                activity.refreshCell(3);
            }
        }
    }

    /** Touches go on to the grid's own handling. */
    static class GridTouchListener implements View.OnTouchListener {
        final MainGridActivity activity;

        GridTouchListener(MainGridActivity activity) {
            this.activity = activity;
        }

        public boolean onTouch(View v, android.view.MotionEvent event) {
            // Returning false leaves the event unconsumed, so the GridView still scrolls and
            // reports item clicks.
            return false;
        }
    }

    /** Stores the grid's laid-out height for the orientation, once known. */
    static class OrientationCheckTask implements Runnable {
        final MainGridActivity activity;
        final int orientation;

        OrientationCheckTask(MainGridActivity activity, int orientation) {
            this.activity = activity;
            this.orientation = orientation;
        }

        public void run() {
            GridView gridView = (GridView) activity.findViewById(R.id.main_grid_view);
            // Height is 0 until layout. The task does not repost itself, so an unlaid grid stores
            // nothing until the next resume posts another check.
            if (gridView != null && gridView.getHeight() > 0) {
                activity.savedOrientation = orientation;
                activity.rms2.setMaxDrawableHeight(orientation == Configuration.ORIENTATION_PORTRAIT, gridView.getHeight());
            }
        }
    }

    /** Both buttons of the quit dialog come back to the activity's onClick. */
    static class ExitDialogListener implements DialogInterface.OnClickListener {
        final MainGridActivity activity;

        ExitDialogListener(MainGridActivity activity) {
            this.activity = activity;
        }

        public void onClick(DialogInterface dialog, int which) {
            activity.onClick(dialog, which);
        }
    }
}
