/*
 * Common dialog base that keeps the attaching Context as an Activity (any other context throws
 * ClassCastException), forwards each view click to handleClick with the view's id, and reports
 * canCancel as false.
 */
package app.contact.dialog;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.view.View;

public class BaseDialogFragment extends DialogFragment implements Cancelable,View.OnClickListener {
    public Activity activity;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        activity =  (Activity) context;
    }

    @Override
    public void onClick(final View v) {
        handleClick(v.getId());
    }

    public void handleClick(int id) {
    }

    @Override
    public boolean canCancel() {
        return false;
    }
}
