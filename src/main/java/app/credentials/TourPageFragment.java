/*
 * Builds one tour page view from the WelcomeSettings.pageList entry whose index is passed in the
 * fragment arguments. newInstance stores the index. onCreateView returns no view when
 * WelcomeConfig has no settings or the index is missing. Otherwise it inflates the page's own
 * layout or the default tour layout and fills the default layout's background, image, heading and
 * content. It then passes the view to WelcomeConfig.pageListener if one is set, so settings must
 * be configured before this fragment builds its view.
 */
package app.credentials;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galvolia.uihelper.AutoResizeTextView;

public class TourPageFragment extends Fragment {
    // the fragment initialization parameter
    public static final String ARG_LAYOUT_ID = "layoutid";
    /**
     * The value stored under ARG_LAYOUT_ID is read back as an index into WelcomeSettings.pageList,
     * not as a layout resource id.
     */
    public static TourPageFragment newInstance(int layoutId) {
        TourPageFragment fragment = new TourPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_ID, layoutId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no settings the fragment returns no view at all, before the page list is touched.
        if (WelcomeConfig.getSettings() == null) {
            return null;
        }

        ViewGroup v;
        // A missing argument reads as -1, so the page gets no view. An index past the end of pageList
        // makes get() throw.
        int pageIndex = getArguments().getInt(ARG_LAYOUT_ID, -1);
        if(pageIndex < 0)
            return null;

        WelcomePage page = WelcomeSettings.pageList.get(pageIndex);
        // A layout id of 0 or less means the page has no custom layout. For example, 0 falls back
        // to R.layout.tour_fragment.
        int layoutId = page.getLayoutId();
        if(layoutId <= 0)
            layoutId = R.layout.tour_fragment;

        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        v = (ViewGroup) inflater.inflate(layoutId, container, false);

        // Only the default layout is filled here. A custom layout is returned as inflated and can
        // be filled by the page listener below.
        if(layoutId == R.layout.tour_fragment) {
            View fragV = v.findViewById(R.id.welcome_fragment);
            // A background color of 0 counts as unset, so the layout's own background stays. Each
            // view lookup is null-checked because a page can omit any of them.
            if(fragV != null && page.getBackgroundColor() != 0)
                fragV.setBackgroundColor(page.getBackgroundColor());

            ImageView imgView = (ImageView) v.findViewById(R.id.welcomeImage);
            if (imgView != null)
                imgView.setImageResource(page.getImageResId());

            AutoResizeTextView heading = (AutoResizeTextView) v.findViewById(R.id.heading);
            if (heading != null) {
                // The heading is capped at one line and the content at three.
                heading.setMaxLines(1);
                heading.setText(page.getHeading());
            }

            AutoResizeTextView content = (AutoResizeTextView) v.findViewById(R.id.content);
            if (content != null) {
                content.setMaxLines(3);
                content.setText(page.getContent());
            }
        }

        // The listener runs for both default and custom layouts and receives the view, the index
        // and the page.
        PageInflatedListener listener = WelcomeConfig.pageListener;
        if(listener != null)
            listener.onPageInflated(v, pageIndex, page);
        return v;
    }
}
