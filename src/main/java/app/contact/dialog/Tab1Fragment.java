/*
 * Inflates R.layout.tab1 as a tab page; TABNAME must stay a static String declared on this class,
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

public class Tab1Fragment extends Fragment {
    /**
     * SlidingTabsFragment and GenericActivity read the tab title from TABNAME.
     */
    public static final String TABNAME="Tab1";
    public static final String ALT_TITLE="Tab1";
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab1, container,false);
    }
}
