package app.contact.dialog;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base for the contact dialog fragments. It keeps the host activity and routes view clicks to
 * handleClick by view id.
 */
public class BaseFragment extends Fragment implements Cancelable, View.OnClickListener {
    public String title = "";
    public Activity activity;
    /**
     * This is null when the host does not implement ContactActions, so check it before use.
     */
    public ContactActions listener2;

    public String getTitle() {
        return title;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;

        try {
            listener2 = (ContactActions) context;
        } catch (final ClassCastException e) {
            // The hosting Activity does not implement our listener interface
            listener2 = null;
        }
    }

    @Override
    public boolean isCancelable() {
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
