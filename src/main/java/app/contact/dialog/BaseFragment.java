package app.contact.dialog;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base for the app's fragments. It keeps the host activity and its FragmentNavigator, routes view
 * clicks to handleClick by view id, and lets the host ask whether back is consumed.
 */
public class BaseFragment extends Fragment implements Cancelable, View.OnClickListener {
    public String title = "";
    public Activity activity;
    /**
     * The host as FragmentNavigator (navigator and listener2 are the same object). Both are null
     * when the host does not implement it, so check before use.
     */
    public FragmentNavigator navigator;
    public FragmentNavigator listener2;

    public String getTitle() {
        return title;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;

        try {
            navigator = (FragmentNavigator) context;
        } catch (final ClassCastException e) {
            // The hosting Activity does not implement our listener interface
            navigator = null;
        }
        listener2 = navigator;
    }

    /**
     * Asked by the host on back: true when the fragment consumed it and the host stays.
     */
    @Override
    public boolean canCancel() {
        return onBackPressed();
    }

    /**
     * True when back was handled here. By default it is handleBackPressed's answer.
     */
    public boolean onBackPressed() {
        return handleBackPressed();
    }

    /**
     * False by default: back is left to the host.
     */
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public void onClick(View v) {
        handleClick(v.getId());
    }

    /**
     * No-op by default. Subclasses override it to react to clicks.
     */
    public void handleClick(int viewId) {
    }
}
