/*
 * Base activity for the app's fragment-based screens. onCreate hides the title bar below
 * Honeycomb, switches the window to 32-bit color with dithering and takes the shared store and API
 * client from the BraroTec application. Lifecycle, interaction and view callbacks report to
 * ActivityStateTracker, and menu, title and post-create/resume/pause callbacks are also forwarded
 * to an ActionBarHelper. A subclass joins UiManager by calling setScreenId, which registers at
 * once. After that, onResume re-registers and replays the current mode through runOnUi, onPause
 * pauses the screen and onDestroy unregisters it.
 */
package com.brarotec.android;

import app.config.UiManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.brarotec.android.utils.ActivityStateTracker;
import com.brarotec.android.widget.actionbar.ActionBarHelper;

public class BraroTecBaseUiActivity extends FragmentActivity {

    /**
     * Mode values compared against UiManager's current mode in runOnUi; only MODE_ZERO and
     * MODE_ONE have cases there.
     */
    protected static final int MODE_ZERO = 0;
    protected static final int MODE_ONE = 1;
    protected static final int MODE_TWO = 2;
    protected static final int MODE_THREE = 3;
    /**
     * Set from the application in onCreate and null until then; public, so other classes can reach
     * the store through an activity.
     */
    public BraroTecRMS rms = null;
    protected ApiClient dataStore = null;
    /**
     * -1 means no screen id yet; onResume skips UiManager while it holds -1, but onPause and
     * onDestroy still pass it on.
     */
    private int screenId = -1;
    protected BraroTec app = null;
    /**
     * True between onResume and onPause.
     */
    private boolean resumed = false;
    /**
     * Created during field initialization, before onCreate runs, so the helper exists when the
     * first callbacks forward to it.
     */
    protected final ActionBarHelper actionBarHelper = ActionBarHelper.createInstance(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityStateTracker.track();

        // Below Honeycomb the window title is hidden
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            try {
                requestWindowFeature(Window.FEATURE_NO_TITLE);
            } catch (Exception e) {
            }
        }
        // 32-bit window format with dithering, applied on all API levels.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        // The cast needs the manifest to name BraroTec as the application class; otherwise it
        // throws ClassCastException.
        app = ((BraroTec) this.getApplication());
        rms = app.getRms();
        this.dataStore = app.getApiClient();
        getActionBarHelper();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityStateTracker.track();

        resumed = true;
        // Only screens with an id take part: each resume re-registers this instance and passes the
        // mode as it stands now.
        if (-1 != screenId) {
            UiManager.getInstance().registerScreen(screenId, this);
            runOnUi(UiManager.getInstance().getCurrentMode());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        ActivityStateTracker.track();

        UiManager.getInstance().pauseScreen(screenId);
        actionBarHelper.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        actionBarHelper.onPostCreate();
        ActivityStateTracker.track();
    }

    @Override
    public void finish() {
        ActivityStateTracker.track();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        ActivityStateTracker.track();
        // Unregisters this instance under its id before the framework's own teardown.
        UiManager.getInstance().unregisterScreen(screenId, this);
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        ActivityStateTracker.track();
        super.onUserInteraction();
    }

    @Override
    public void onUserLeaveHint() {
        ActivityStateTracker.track();
        super.onUserLeaveHint();
    }

    @Override
    public void onContentChanged() {
        ActivityStateTracker.track();
        super.onContentChanged();
        actionBarHelper.onContentChanged();
    }

    @Override
    public void onAttachedToWindow() {
        ActivityStateTracker.track();
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        // Unlike the other callbacks, this one reports after super and through trackView.
        super.onDetachedFromWindow();
        ActivityStateTracker.trackView();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        ActivityStateTracker.trackView();
        actionBarHelper.onPostResume();
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        ActivityStateTracker.trackView();
        return super.onCreateView(name, context, attrs);
    }
    
    private ActionBarHelper getActionBarHelper() {
        return actionBarHelper;
    }

    @Override
    public MenuInflater getMenuInflater() {
        // Every menu inflation goes through the helper, which gets the framework inflater and
        // returns the one actually used.
        return actionBarHelper.getMenuInflater(super.getMenuInflater());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // |= does not short-circuit, so super runs even when the helper returns true; the menu
        // shows if either returns true.
        boolean result = actionBarHelper.onCreateOptionsMenu(menu);
        result |= super.onCreateOptionsMenu(menu);
        return result;
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        // The helper sees the new title before the framework applies it.
        actionBarHelper.onTitleChanged(title);
        super.onTitleChanged(title, color);
    }

    /**
     * Registration happens only when the id changes, and at once even if the activity is not
     * resumed; passing the current id again does nothing.
     */
    protected final void setScreenId(int screenId) {
        if (this.screenId != screenId) {
            this.screenId = screenId;
            UiManager.getInstance().registerScreen(this.screenId, this);
        }
    }

    protected final int getScreenId() {
        return screenId;
    }

    /**
     * Walks the view tree depth-first, clearing background and image drawable callbacks on each
     * view before a ViewGroup drops its children, so each child is cleared while still reachable.
     */
    private void recycleViews(View v) {
        if (v.getBackground() != null) {
            v.getBackground().setCallback(null);
        }

        if (v instanceof ImageView) {
            // Any exception from reading the image drawable is ignored so the walk goes on.
            try {
                if (((ImageView) v).getDrawable() != null) {
                    ((ImageView) v).getDrawable().setCallback(null);
                }
            } catch (Exception e) {
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                recycleViews(((ViewGroup) v).getChildAt(i));
            }

            ((ViewGroup) v).removeAllViews();
        }
    }

    private void showToast(String message) {

        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Cancelable message dialog with the app icon and no buttons.
     */
    private Dialog createMessageDialog(String title, String message) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setIcon(R.drawable.icon);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        Dialog dialog = alertDialogBuilder.create();

        return dialog;
    }

    private Dialog createMessageDialogCancelable(String title, String message, boolean isCancelable) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setIcon(R.drawable.icon);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        Dialog dialog = alertDialogBuilder.create();

        return dialog;
    }

    /**
     * buttonName1/listener1 become the negative button and buttonName2/listener2 the positive one.
     * A button is added only when its listener is non-null, and a null name falls back to "Cancel"
     * or "OK". Example: (null, l1, "Save", l2) gives Cancel and Save.
     */
    private Dialog createButtonDialog(String title, String message, String buttonName1, DialogInterface.OnClickListener listener1, String buttonName2, DialogInterface.OnClickListener listener2) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setIcon(R.drawable.icon);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);

        if (listener1 != null) {
            alertDialogBuilder.setNegativeButton((buttonName1 != null) ? (buttonName1) : ("Cancel"), listener1);
        }

        if (listener2 != null) {
            alertDialogBuilder.setPositiveButton((buttonName2 != null) ? (buttonName2) : ("OK"), listener2);
        }

        Dialog dialog = alertDialogBuilder.create();
        return dialog;
    }

    private Dialog createCancelableButtonDialog(String title, String message, boolean isCancelable, String buttonName1, DialogInterface.OnClickListener listener1, String buttonName2, DialogInterface.OnClickListener listener2) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setIcon(R.drawable.icon);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        if (listener1 != null) {
            alertDialogBuilder.setNegativeButton((buttonName1 != null) ? (buttonName1) : ("Cancel"), listener1);
        }

        if (listener2 != null) {
            alertDialogBuilder.setPositiveButton((buttonName2 != null) ? (buttonName2) : ("OK"), listener2);
        }
        Dialog dialog = alertDialogBuilder.create();

        return dialog;
    }

    /**
     * Same button rules as createButtonDialog, but it shows the given view instead of a message
     * and takes cancelability from isCancelable.
     */
    public final Dialog createViewDialog(String title, View v, boolean isCancelable, String buttonName1, DialogInterface.OnClickListener listener1, String buttonName2, DialogInterface.OnClickListener listener2) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setCancelable(isCancelable);
        alertDialogBuilder.setIcon(R.drawable.icon);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setView(v);

        if (listener1 != null) {
            alertDialogBuilder.setNegativeButton((buttonName1 != null) ? (buttonName1) : ("Cancel"), listener1);
        }

        if (listener2 != null) {
            alertDialogBuilder.setPositiveButton((buttonName2 != null) ? (buttonName2) : ("OK"), listener2);
        }

        Dialog dialog = alertDialogBuilder.create();

        return dialog;
    }

    private Dialog createViewDialogWithThirdButton(String title, View v, boolean isCancelable, String buttonName1, DialogInterface.OnClickListener listener1, String buttonName2, DialogInterface.OnClickListener listener2, String buttonName3, DialogInterface.OnClickListener listener3) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setCancelable(isCancelable);
        alertDialogBuilder.setIcon(R.drawable.icon);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setView(v);

        if (listener1 != null) {
            alertDialogBuilder.setNegativeButton((buttonName1 != null) ? (buttonName1) : ("Cancel"), listener1);
        }

        if (listener2 != null) {
            alertDialogBuilder.setPositiveButton((buttonName2 != null) ? (buttonName2) : ("OK"), listener2);
        }

        Dialog dialog = alertDialogBuilder.create();

        return dialog;
    }

    /**
     * Posts the mode handling to the UI thread, so callers on any thread can use it; it is public
     * and not final, so subclasses can override it to act on the mode onResume passes.
     */
    public void runOnUi(final int whatMode) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (whatMode) {
                    case MODE_ONE:
                        break;
                    case MODE_ZERO:
                        break;
                }
            }
        });
    }

}
