/*
 * Shows the welcome screen: a picture pager and a text banner pager over the same
 * WelcomeSettings.pageList, plus indicator dots, a sign-in button, a terms link and a dismissible
 * info pane. Two page-change listeners keep the pagers aligned. While one pager is dragged or
 * settling, its scroll offset is scaled by the ratio of measured widths and applied to the other;
 * when it goes idle, the other snaps to the same page. Picture page selection also moves the
 * highlighted dot. The host context must implement OnLinkClickListener, and touches on the main
 * layout are forwarded to the text pager.
 */
package app.credentials;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvolia.uihelper.Utils.OverLayFrameLayout;
import com.galvolia.uihelper.Utils.TouchInterceptLayout;

import java.util.List;

public class WelcomeFragment extends Fragment implements View.OnTouchListener {
    // the fragment initialization parameters
    public static final String ARG_PARAM1 = "param1";
    public static final String ARG_PARAM2 = "param2";
    public Button signInButton;
    public ViewPager picturePager;
    public ViewPager textPager;
    public LinearLayout indicatorLayout;
    public TextView bottomText;
    public ImageButton closePane;
    public OverLayFrameLayout overlayLayout;
    public TouchInterceptLayout touchLayout;
    public List<WelcomePage> pages;
    public ImageView[] dots;
    public int pageCount;
    /**
     * These start values are replaced by the measured pager widths after the first layout; the
     * scroll ratios divide one width by the other.
     */
    public float pictureWidth = 1;
    public float textWidth = 0;
    /**
     * Read once, when the fragment object is created. Only the terms click handler reads it; the
     * other setup reads WelcomeSettings statics.
     */
    public WelcomeSettings settings = WelcomeConfig.getSettings();
    public int initialPage = 1;
    public int initialScale = 1;
    public TextView infoText;

    public String param1;
    public String param2;

    public OnLinkClickListener listener;

    public interface OnLinkClickListener {
        public void onLinkClicked(Uri uri);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Attaching to a host that does not implement OnLinkClickListener fails immediately, so
        // the later listener calls can cast-free rely on it.
        if (!(context instanceof OnLinkClickListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnLoginInteactionListener");
        }
        listener = (OnLinkClickListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            param1 = getArguments().getString(ARG_PARAM1);
            param2 = getArguments().getString(ARG_PARAM2);
        }
    }

    public WelcomeFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.welcome_launch_fragment, container, false);

        // Without settings the bare layout is returned with no pagers, listeners or dots wired up.
        if(WelcomeConfig.getSettings() == null)
           return v;

        pages = WelcomeSettings.pageList;

        picturePager = (ViewPager) v.findViewById(R.id.viewpager_picture);
        PicturePagerAdapter adapter = new PicturePagerAdapter(getActivity(), pages);
        picturePager.setAdapter(adapter);
        picturePager.setPageMargin(0);

        // Runs once after the first layout, then removes itself, to capture the pager's real width
        // for the scroll ratio.
        picturePager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                picturePager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                pictureWidth = picturePager.getMeasuredWidth();
            }
        });

        overlayLayout = (OverLayFrameLayout) v.findViewById(R.id.overlay_frame);
        overlayLayout.requestLayout();
        overlayLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                overlayLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                ViewGroup.LayoutParams params = overlayLayout.getLayoutParams();
                // The overlay is resized to a fixed aspect: width is 0.66 × measured height, e.g.
                // a height of 600 px gives a width of 396 px.
                params.width = (int) (overlayLayout.getMeasuredHeight() * 0.66);
                params.height = overlayLayout.getMeasuredHeight();
                overlayLayout.setLayoutParams(params);
            }
        });

        touchLayout = (TouchInterceptLayout) v.findViewById(R.id.main_relative_layout);
        signInButton = (Button) v.findViewById(R.id.signin);
        signInButton.setBackgroundColor(WelcomeSettings.backgroundColor);
        signInButton.setTextColor(WelcomeSettings.textColor);
        signInButton.setText(WelcomeSettings.signInLabel);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-in reports a null Uri, which the host sees as a link click with no target.
                listener.onLinkClicked(null);
            }
        });

        // Touches on the main layout go through onTouch below, which feeds them to the text pager.
        touchLayout.setOnTouchListener(this);

        v.setBackgroundColor(WelcomeSettings.backgroundColor);

        bottomText = (TextView) v.findViewById(R.id.bottom_textview);
        bottomText.setText(WelcomeSettings.bottomText);

        closePane = (ImageButton) v.findViewById(R.id.close_pane);

        TextView terms = (TextView) v.findViewById(R.id.terms);
        // The terms text is rendered from HTML. Links inside it are followed through
        // LinkMovementMethod, and a click elsewhere on the text opens settings.termsUrl with
        // ACTION_VIEW.
        terms.setText(Html.fromHtml(WelcomeSettings.termsHtml));
        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri webpage = Uri.parse(settings.termsUrl);
                Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(webIntent);
            }
        });
        terms.setMovementMethod(LinkMovementMethod.getInstance());

        infoText = (TextView) v.findViewById(R.id.info_text);
        infoText.setText(WelcomeSettings.infoText);
        // Tapping the info text shows the bottom pane and its close button. The close button, a
        // tap on the main layout, or any scroll of the text pager hides them again.
        infoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomText.setVisibility(View.VISIBLE);
                closePane.setVisibility(View.VISIBLE);
            }
        });

        closePane.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomText.setVisibility(View.GONE);
                closePane.setVisibility(View.GONE);
            }
        });

        // Same view id as touchLayout, so this view has both the touch forwarder and this click
        // handler. onTouch returns false, so the tap still reaches the click handling.
        RelativeLayout mMainView = (RelativeLayout) v.findViewById(R.id.main_relative_layout);
        mMainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomText.setVisibility(View.GONE);
                closePane.setVisibility(View.GONE);
            }
        });

        textPager = (ViewPager) v.findViewById(R.id.viewpager_text);
        BannerPagerAdapter textAdapter = new BannerPagerAdapter(getActivity(), pages, WelcomeSettings.textColor);
        textPager.setAdapter(textAdapter);
        textPager.setPageMargin(0);

        textPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                textPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                textWidth = textPager.getMeasuredWidth();
            }
        });

        // Both adapters wrap the same list, so this count also holds for the text pager.
        pageCount = adapter.getCount();
        dots = new ImageView[pageCount];
        indicatorLayout = (LinearLayout) v.findViewById(R.id.viewPagerIndicator);

        for (int i = 0; i < pageCount; i++) {
            dots[i] = new ImageView(getActivity());
            dots[i].setImageDrawable(getResources().getDrawable(R.drawable.unselected_dot));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewPager.LayoutParams.WRAP_CONTENT,
                    ViewPager.LayoutParams.WRAP_CONTENT);
            // Margins are in raw pixels, not dp.
            params.setMargins(4, 0, 4, 0);

            indicatorLayout.addView(dots[i], params);
        }

        // Assumes at least one page; with an empty list, indexing dots[0] throws
        // ArrayIndexOutOfBoundsException.
        dots[0].setImageDrawable(getResources().getDrawable(R.drawable.selected_dot));

        // keep the picture pager in step with the text pager
        textPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Tracks whether this pager is being dragged or settling, so only its own movement is
            // mirrored.
            public int scrollState = 0;
            @Override
            public void onPageScrollStateChanged(int arg0) {
                scrollState = arg0;
                if(arg0 == ViewPager.SCROLL_STATE_IDLE){
                    // Once the text pager settles, the picture pager jumps to the same page
                    // without animation, correcting any rounding drift from the scaled scrolling.
                    picturePager.setCurrentItem(textPager.getCurrentItem(), false);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                bottomText.setVisibility(View.GONE);
                closePane.setVisibility(View.GONE);

                // When idle, the offset is not copied. Moves caused by the other pager's scrollTo
                // or setCurrentItem are therefore not mirrored back.
                if(scrollState == ViewPager.SCROLL_STATE_IDLE)
                    return;

                // The offset is scaled by the width ratio. For example, pictureWidth 1080,
                // textWidth 540 and a text scrollX of 810 (1.5 pages) give 1080 / 540 × 810 =
                // 1620, which is also 1.5 pages of the picture pager.
                int scrollX = (int) Math.round((double) (pictureWidth / textWidth * textPager.getScrollX()));
                picturePager.scrollTo(scrollX, picturePager.getScrollY());
            }

            @Override
            public void onPageSelected(int arg0) {
            }
        });

        // keep the text pager and the indicator dots in step with the picture pager
        picturePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public int scrollState = 0;
            @Override
            public void onPageScrollStateChanged(int arg0) {
                scrollState = arg0;
                if(arg0 == ViewPager.SCROLL_STATE_IDLE){
                    // The mirror of the text pager's snap: settling the picture pager puts the
                    // text pager on the same page.
                    textPager.setCurrentItem(picturePager.getCurrentItem(), false);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                if(scrollState == ViewPager.SCROLL_STATE_IDLE)
                    return;

                // The inverse ratio: a picture scrollX of 1620 with the widths above gives 540 /
                // 1080 × 1620 = 810 for the text pager.
                int scrollX = (int) Math.round((double) (textWidth / pictureWidth * picturePager.getScrollX()));
                textPager.scrollTo(scrollX, textPager.getScrollY());
            }

            @Override
            public void onPageSelected(int position) {
                // Every dot is reset before the selected one is highlighted, so exactly one dot
                // shows as selected.
                for (int i = 0; i < pageCount; i++) {
                    dots[i].setImageDrawable(getResources().getDrawable(R.drawable.unselected_dot));
                }
                dots[position].setImageDrawable(getResources().getDrawable(R.drawable.selected_dot));
            }
        });

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so the detached host is not kept; notifyLinkClicked checks for this null.
        listener = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Swipes anywhere on the main layout drive the text pager, whose listener then moves the
        // picture pager. Returning false lets touchLayout handle the event normally as well.
        textPager.onTouchEvent(event);
        return false;
    }

    public void notifyLinkClicked(Uri uri) {
        if(listener != null)
            listener.onLinkClicked(uri);
    }



    /**
     * The two strings are stored in the arguments and read back into param1 and param2 in
     * onCreate.
     */
    public static WelcomeFragment newInstance(String param1, String param2) {
        WelcomeFragment fragment = new WelcomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);

        return fragment;
    }
}
