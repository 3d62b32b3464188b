/*
 * Inflates R.layout.tab2 as a tab page; TABNAME must stay a static String declared on this class,
 * since SlidingTabsFragment looks it up by that exact name with getDeclaredField.
 */
package app.contact.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brarotec.android.R;

public class Tab2Fragment extends Fragment {
    /**
     * SlidingTabsFragment and GenericActivity read the tab title from TABNAME.
     */
    public static final String TABNAME="Tab2";
    public static final String ALT_TITLE="Tab12";
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab2, container,false);
    }
}
