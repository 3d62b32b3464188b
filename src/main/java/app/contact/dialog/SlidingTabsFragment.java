/*
 * Shows a swipeable tab bar whose pages are fragments created by reflection from the Class list
 * that the host, which must implement FragmentNavigator, returns from getBackStack.
 * TabPagerAdapter builds each page with newInstance, titles it from the class's static TABNAME,
 * and records it by position in fragments. When a page is selected, PageChangeListener passes that
 * page's fragment and class to listener.showFragment; if the fragment does not exist yet, the
 * position waits in pendingPosition until getItem or instantiateItem produces it. ItemPagerAdapter
 * is a separate view-only adapter with three numbered pages.
 */
package app.contact.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brarotec.android.R;
import com.brarotec.android.widget.slidingtabs.SlidingTabLayout;

import java.lang.reflect.Field;
import java.util.List;

public class SlidingTabsFragment extends Fragment {
    public static final String TAG = "SlidingTabsBasicFragment";
    public SlidingTabLayout tabLayout;
    public ViewPager viewPager;
    public List<Class> tabClasses = null;
    public SparseArray<Fragment> fragments = null;
    public FragmentNavigator listener = null;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreate normally loads tabClasses first, so this reload runs only if it is still null,
        // and fragments is sized only for a non-null list.
        if (tabClasses == null) {
            tabClasses = ((FragmentNavigator) getActivity()).getBackStack();
            if (tabClasses != null) {
                fragments = new SparseArray<>(tabClasses.size());
            }
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            // Fails at attach time on a host that is not a FragmentNavigator, since page selection
            // reports through this listener.
            listener = (FragmentNavigator) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement FragmentListener");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabClasses = ((FragmentNavigator) getActivity()).getBackStack();
        if (tabClasses != null) {
            fragments = new SparseArray<>(tabClasses.size());
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.slidingtab, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // The child fragment manager makes the page fragments children of this fragment, so they
        // are saved and restored along with it.
        viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager()));
        tabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.tabIndicatorColor));
        tabLayout.setOnPageChangeListener(new PageChangeListener());
        tabLayout.setViewPager(viewPager);
        // The pager opens on index 1, the second class in tabClasses; ViewPager clamps the index
        // when the list is shorter.
        viewPager.setCurrentItem(1);
    }

    /**
     * -1 means no selection is waiting. Any other value is the index whose fragment is shown as
     * soon as the adapter hands it out.
     */
    public int pendingPosition=-1;
    public class PageChangeListener implements ViewPager.OnPageChangeListener{
        public int position;

        @Override
        public void onPageSelected(int pos) {
            // The adapter fills fragments, so a page can be selected before its fragment exists.
            final Fragment frag = fragments.get(pos);
            if(frag==null){
                // Fragment not created yet: notify once the adapter creates it
                pendingPosition=pos;
                return;
            }
            listener.showFragment(frag, tabClasses.get(pos), true);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    }

    /**
     * {@link PagerAdapter} showing three simple pages, each titled with its number.
     */
    public class ItemPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "Item "  + (position + 1);
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            final View view = getActivity().getLayoutInflater()
                    .inflate(R.layout.pager_item, container, false);
            container.addView(view);
            ((TextView) view.findViewById(R.id.item_title)).setText(String.valueOf(position + 1));
            return view;
        }

        @Override
        public boolean isViewFromObject(final View view, final Object o) {
            // instantiateItem returns the inflated view itself as the page key, so an identity
            // check matches a view to its page, and destroyItem removes that same view.
            return o == view;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            container.removeView((View) object);
        }
    }

    public class TabPagerAdapter extends FragmentStatePagerAdapter {

        public TabPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabClasses.size();
        }

        @Override
        public Fragment getItem(int pos) {
            try {
                // Each tab class needs an accessible no-argument constructor and must be a
                // Fragment; any newInstance or cast failure is caught and the method returns null.
                final Fragment frag = (Fragment) tabClasses.get(pos).newInstance();
                fragments.put(pos, frag);
                // Completes a selection that onPageSelected parked before this fragment existed.
                // Clearing pendingPosition first means the check in instantiateItem, which runs
                // right after this call through super.instantiateItem, does not notify a second
                // time.
                if(pendingPosition==pos){
                    pendingPosition=-1;
                    listener.showFragment(frag, tabClasses.get(pos), true);
                }
                return frag;
            }catch(final Exception e){}
            return null;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int pos) {
            // Restored pages skip getItem, so record every fragment the adapter hands out.
            final Object item = super.instantiateItem(container, pos);
            if (item instanceof Fragment) {
                fragments.put(pos, (Fragment) item);
                if(pendingPosition==pos){
                    pendingPosition=-1;
                    listener.showFragment((Fragment) item, tabClasses.get(pos), true);
                }
            }
            return item;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            try {
                // getDeclaredField sees only fields declared on the tab class itself, and
                // get(null) reads a static value; for Tab1Fragment this returns "Tab1", while a
                // class without TABNAME, or with a non-String one, gets "unknown".
                final Field field = tabClasses.get(position).getDeclaredField("TABNAME");
                return (String) field.get(null);
            }catch(final Exception e){}
            return "unknown";
        }
    }
}
