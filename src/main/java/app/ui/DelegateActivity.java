package app.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Extension of the Preferences Activity using the Android Appcompat delegate
 */
public abstract class DelegateActivity extends PreferenceActivity
{
    /**
     * Created lazily by getDelegate(); every override below goes through that accessor rather than
     * reading this field.
     */
    public AppCompatDelegate delegate;

    /**
     * Returns a reference to the Android compat delegate
     */
    private AppCompatDelegate getDelegate() {
        // Created on first use so that calls arriving before onCreate still find a delegate. The
        // null callback means no AppCompatCallback is supplied.
        if (delegate == null) delegate = AppCompatDelegate.create(this, null);
        return delegate;
    }

    /**
     * Returns a reference to the ActionBar
     */
    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    /**
     * Adds content view
     *
     * @param view
     *      View
     *
     * @param params
     *      Layout params
     */
    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    /**
     * Inflates the menu from the compat instance
     */
    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    /**
     * Invalidates options menu from the compat instance
     */
    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    /**
     * Config change acknowledgement
     *
     * @param newConfig
     *      Config
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    /**
     * On activity creation
     *
     * @param savedInstanceState
     *      Bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The view factory is installed, and the delegate created, before super.onCreate, because
        // that call may already inflate views.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    /**
     * On activity destruction
     */
    @Override
    public void onDestroy() {
        // Teardown runs in reverse of creation: the platform activity first, then the delegate.
        super.onDestroy();
        getDelegate().onDestroy();
    }

    /**
     * Inovked after onCreate
     *
     * @param savedInstanceState
     *      Bundle
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    /**
     * Invoked after onResume
     */
    @Override
    public void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    /**
     * On activity Stop
     */
    @Override
    public void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    /**
     * Title change acknowledgement
     *
     * @param title
     *      Title
     *
     * @param color
     *      Title color
     */
    @Override
    public void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Only the title is forwarded to the delegate; the colour argument stops at super.
        getDelegate().setTitle(title);
    }

    /**
     * Sets content view
     *
     * @param resId
     *      Resource id
     */
    @Override
    public void setContentView(@LayoutRes int resId) {
        // Content goes through the delegate so that it is placed in the AppCompat decor, where the
        // toolbar set by setSupportActionBar can sit.
        getDelegate().setContentView(resId);
    }

    /**
     * Sets the supported ActionBar
     *
     * @param toolbar
     *      Toolbar
     */
    public void setSupportActionBar(@Nullable Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    /**
     * Sets content view
     *
     * @param view
     *      View
     */
    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    /**
     * Sets content view
     *
     * @param view
     *      View
     *
     * @param params
     *      Layout params
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }
}
