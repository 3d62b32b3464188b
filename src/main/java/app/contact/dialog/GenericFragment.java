/*
 * Inflates a layout chosen at run time from its arguments: "genLayout" gives the layout resource,
 * "genFragmentid" an id kept on the instance, and "genTag", when present, replaces the static TAG
 * shared by every instance. Arguments must be set before the view is created.
 */
package app.contact.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class GenericFragment extends BaseFragment {
	public static String TAG="GenericFragment";
	public static String TABNAME="GenericFragment";
	public int layoutRes;
	public int fragmentId;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// get the layout from the bundle

		Bundle bundle = getArguments();
		String tagstr = bundle.getString("genTag");
		if (tagstr != null)
			TAG = tagstr;
		layoutRes = bundle.getInt("genLayout");
		fragmentId = bundle.getInt("genFragmentid");

		return inflater.inflate(layoutRes, container, false);
	}
}
