/*
 * Hosts one fragment named in the intent extras. startGenericActivity packs the fragment class
 * name, tag, toolbar and back-stack flags into the extras; onCreate reads them back, or from the
 * args bundle saved by onSaveInstanceState, loads the class by name and shows it in generic_frame
 * or, when genDialog is set, as a DialogFragment. showFragment records the current fragment, and
 * if it is Cancelable, both back and Up first call canCancel and stop when it returns true. A
 * progress overlay can cover the content and catch clicks while shown.
 */
package com.brarotec.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import app.contact.dialog.Cancelable;
import app.contact.dialog.FragmentNavigator;
import app.ui.ThemedActivity;
import app.util.AppUtils;
import app.client.core.util.ViewUtils;

import com.brarotec.android.R;

import java.util.List;

public class GenericActivity extends ThemedActivity implements FragmentNavigator, View.OnClickListener, View.OnLongClickListener {
    public static final String TAG = "GenericActivity";

    public Toolbar toolbar;
    public Fragment fragment = null;
    public Cancelable backHandler = null;
    public View progressOverlay = null;
    public View frameView = null;
    public boolean overlayShown = false;

    public Bundle arguments = null;

    @Override
    public List<Class> getBackStack() {
        return null;
    }
    @Override
    public void popFragment() {}

    @Override
    public void showFragment(Fragment fragment, Class navigatedTo, boolean addToStack) {
        this.fragment = fragment;

        if(this.fragment instanceof Cancelable)
            backHandler = (Cancelable) this.fragment;
        else
            backHandler = null;

    }

    /**
     * Returns early when the state is unchanged, so listeners are set and the animation runs only
     * on a real change.
     */
    public void setOverlayVisible(boolean visible) {
        if(visible == overlayShown)
            return;

        overlayShown = visible;

        // While shown, the overlay swallows clicks
        if(overlayShown) {
            progressOverlay.setOnClickListener(this);
            progressOverlay.setOnLongClickListener(this);
        } else {
            progressOverlay.setOnClickListener(null);
            progressOverlay.setOnLongClickListener(null);
            // A null listener does not reset the clickable flag that setting a listener turned on,
            // so it is cleared here to let touches pass through the hidden overlay.
            progressOverlay.setClickable(false);
        }

        ViewUtils.animateVisibility(progressOverlay, visible, 1000);
    }

    /**
     * Does nothing, so clicks stop at the visible overlay instead of reaching the views below.
     */
    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public void onBackPressed() {
        // canCancel returning true means the fragment handled the back press itself, and the
        // activity stays open.
        if(backHandler != null && true == backHandler.canCancel()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        AppUtils.placeholder();
        super.onCreate(savedInstanceState);

        if (getIntent() == null) {
            finish();
            return;
        }

        Bundle arguments = getIntent().getExtras();

        // Intent extras win; the saved args bundle is used only when the intent has none, and with
        // neither the activity closes.
        if(arguments == null && savedInstanceState != null)
            arguments = savedInstanceState.getBundle("args");

        if(arguments == null) {
            finish();
            return;
        }

        this.arguments = arguments;

        // A missing key reads as false. startGenericActivity never sets genDialog or genTitle, so
        // they are false or null unless the caller's bundle carries them.
        Boolean showToolbar = arguments.getBoolean("genToolbar");
        Boolean addToStack = arguments.getBoolean("genAddToStack");
        Boolean dialog =  arguments.getBoolean("genDialog");
        String tag =  arguments.getString("genTag");
        String title =  arguments.getString("genTitle");
        String fragmentClassName = arguments.getString("genFragmentClass");



        // No title bar and a transparent window background, so only the dialog fragment is
        // visible.
        if(dialog)
        {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        Class fragmentClass;
        setContentView(R.layout.activity_generic);
        frameView = findViewById(R.id.generic_frame);
        progressOverlay = findViewById(R.id.progress_overlay);
        progressOverlay.setVisibility(View.GONE);

        // An empty or unloadable class name leaves fragmentClass null, which also hides the
        // toolbar below.
        try {
            if (!TextUtils.isEmpty(fragmentClassName))
                fragmentClass = Class.forName(fragmentClassName);
            else
                fragmentClass = null;
        }catch(Exception e){
            fragmentClass = null;
        }

            toolbar = (Toolbar) findViewById(R.id.generic_toolbar);
        if(!showToolbar || fragmentClass == null)
        {
            toolbar.setVisibility(View.GONE);
        } else {

            // Title fallback order: the genTitle extra, then a static TABNAME field declared by
            // the fragment class, then the app label; any failure to read TABNAME just moves to
            // the label.
            if (TextUtils.isEmpty(title)) {
                try {
                    title = (String) fragmentClass.getDeclaredField("TABNAME").get(null);
                } catch (Exception e) {
                }
            }

            if (TextUtils.isEmpty(title)) {
                title = getApplicationInfo().loadLabel(getPackageManager()).toString();
            }

            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(title);
        }

        // A fragment already registered under the tag, as after recreation, is shown exclusively
        // and nothing new is created.
        fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if(null != fragment) {
            AppUtils.showFragmentExclusive(getSupportFragmentManager(), fragment);
            return;
        }

        if(dialog) {
            try {
                // Needs a no-argument constructor and a DialogFragment subclass; if instantiation
                // or the cast fails, the class is embedded in generic_frame instead.
                Fragment dialogFragment = (Fragment)fragmentClass.newInstance();
                dialogFragment.setArguments(arguments);
                ((DialogFragment)dialogFragment).show(getSupportFragmentManager(), tag);
            }catch(Exception e){
                AppUtils.showFragment(getSupportFragmentManager(), fragmentClass, R.id.generic_frame, tag, arguments, addToStack);
                return;
            }

            try {
                // Runs the pending show transaction now, so the dialog is added before onCreate
                // returns; errors are ignored.
                getSupportFragmentManager().executePendingTransactions();
            } catch (Exception e) {
            }

            return;
        }

        AppUtils.showFragment(getSupportFragmentManager(), fragmentClass, R.id.generic_frame, tag, arguments, addToStack);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:

                if(backHandler != null && true == backHandler.canCancel()) {
                    return true;
                }

                super.onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(overlayShown) {
            setOverlayVisible(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so a recreation without intent extras can still rebuild the fragment.
        outState.putBundle("args", arguments);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * The arguments bundle is created if null and always gets commitAllowingStateLoss set to true.
     * When not stacking, the old fragment is removed in its own transaction with
     * commitAllowingStateLoss, which does not throw after state is saved.
     */
    public void replaceFragment(Fragment currentFragment, Class fragmentClass, Bundle arguments, boolean addToStack) {
        if(arguments == null)
            arguments = new Bundle();

        arguments.putBoolean("commitAllowingStateLoss", true);

        AppUtils.showFragment(getSupportFragmentManager(), fragmentClass, R.id.generic_frame, null, arguments, addToStack);

        if(!addToStack && null != currentFragment) {
            getSupportFragmentManager().beginTransaction().remove(currentFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Always returns true, and a caller's bundle is changed in place by the gen keys. A null tag
     * becomes the class name, so a class named a.b.Foo gives genTag a.b.Foo; flags of 0 add none.
     */
    public static boolean startGenericActivity (Context context, int flags, Class c, String tag, Uri data, Bundle arguments, boolean toolbar, boolean addToStack) {
        String fragmentClassName = c.getName();
        Intent intent = new Intent(context, GenericActivity.class);

        if(arguments == null)
            arguments = new Bundle();

        if(data != null)
            intent.setData(data);

        if(flags != 0)
            intent.addFlags(flags);

        if(tag == null)
            tag = fragmentClassName;

        arguments.putBoolean("genToolbar", toolbar);
        arguments.putBoolean("genAddToStack", addToStack);
        arguments.putString("genTag", tag);
        arguments.putString("genFragmentClass", fragmentClassName);

        intent.putExtras(arguments);
        context.startActivity(intent);
        return true;
    }
}
