package com.brarotec.android.widget.actionbar;

import android.app.ActionBar;
import android.app.Activity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The older screens' action bar: the platform action bar of the activity's window, which
 * shows the title and the options menu.
 */
public class ActionBarHelper {

    protected final Activity activity;

    protected ActionBarHelper(Activity activity) {
        this.activity = activity;
    }

    public static ActionBarHelper createInstance(Activity activity) {
        return new ActionBarHelper(activity);
    }

    public void setup() {
        ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.setDisplayShowTitleEnabled(true);
        }
    }

    public void onPostCreate() {
        setup();
    }

    public void onContentChanged() {
    }

    public void onPostResume() {
    }

    public void onPause() {
    }

    public MenuInflater getMenuInflater(MenuInflater superMenuInflater) {
        return superMenuInflater;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    public void onTitleChanged(CharSequence title) {
        ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.setTitle(title);
        }
    }
}
