/*
 * Contract for a host that shows fragments, keeps a back stack of their classes and pops it.
 */
package app.contact.dialog;

import android.support.v4.app.Fragment;

import java.util.List;

public interface FragmentNavigator {
	void showFragment(Fragment fragment, Class fragmentClass, boolean isBackTarget);
	List<Class> getBackStack();
	void popFragment();
}
