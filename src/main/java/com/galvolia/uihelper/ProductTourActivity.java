/*
 * Runs a swipeable product tour built from the configured WelcomeSettings pages and, when it ends,
 * requests the configured permissions before notifying the page listener and closing. onCreate
 * wires the skip, next and done buttons, the pager with TourPagerAdapter and an optional
 * FadeTransformer, and one indicator per shown page. Each page change highlights its indicator and
 * swaps the buttons. Reaching the last page, like pressing skip or done, calls completeTour, which
 * goes through finishTour and checkPermissions. A denied permission routes through
 * onRequestPermissionsResult, which shows a rationale once and closes on a second denial.
 */
package com.galvolia.uihelper;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.credentials.PageInflatedListener;
import app.credentials.helper.R;
import app.credentials.TourPageFragment;
import app.credentials.WelcomeConfig;
import app.credentials.WelcomePage;
import app.credentials.WelcomeSettings;
import app.credentials.helper.util.PermissionHelper;

import java.util.List;

public class ProductTourActivity extends AppCompatActivity {
    public ViewPager viewPager;
    public PagerAdapter pagerAdapter;
    /**
     * Static, so the adapter, indicators and page listener all read the size set in onCreate.
     * Selecting the last page completes the tour, so only pageCount-1 indicators are drawn.
     */
    public static int pageCount = 1;
    public LinearLayout indicatorLayout;
    public Button skipButton;
    public Button doneButton;
    public ImageButton nextButton;
    public boolean welcomeEnabled = true;
    public List<WelcomePage> tourPages = null;
    public WelcomeSettings tourSettings = null;
    /**
     * Set once the rationale dialog has been accepted; a later denial then shows the final error
     * and closes.
     */
    public boolean rationaleShown = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        tourSettings = WelcomeConfig.getSettings();
        // Without settings the activity returns before setting a layout, so no view fields are
        // assigned.
        if(null == tourSettings)
            return;

        tourPages = WelcomeSettings.pageList;
        pageCount = tourPages.size();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        setContentView(R.layout.activity_tutorial);

        skipButton = Button.class.cast(findViewById(R.id.skip));
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completeTour(ProductTourActivity.this);
            }
        });

        nextButton = ImageButton.class.cast(findViewById(R.id.next));
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reattaches the adapter if the pager has none, starting from the first page
                // before advancing one.
                if(null == viewPager.getAdapter()) {
                    viewPager.setAdapter(pagerAdapter);
                    viewPager.setCurrentItem(0);
                }
                viewPager.setCurrentItem(viewPager.getCurrentItem()+1, true);
            }
        });

        doneButton = Button.class.cast(findViewById(R.id.done));
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completeTour(ProductTourActivity.this);
            }
        });

        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new TourPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        if(WelcomeSettings.useTransformer) {
            viewPager.setPageTransformer(true, new FadeTransformer());
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                selectPage(ProductTourActivity.this, position);

                // Example with 4 pages: positions 0 and 1 show skip and next, position 2 swaps
                // them for done, and swiping to position 3 completes the tour.
                if(position == pageCount-2) {
                    skipButton.setVisibility(View.GONE);
                    nextButton.setVisibility(View.GONE);
                    doneButton.setVisibility(View.VISIBLE);
                } else if(position < pageCount-2) {
                    skipButton.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                    doneButton.setVisibility(View.GONE);
                }

                else if(position == pageCount-1) {
                    completeTour(ProductTourActivity.this);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        setupIndicators();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(null != viewPager)
            viewPager.clearOnPageChangeListeners();
    }

    private void setupIndicators() {
        indicatorLayout = LinearLayout.class.cast(findViewById(R.id.circles));

        ImageView img;
        final float scale = getResources().getDisplayMetrics().density;
        // Converts 5dp to pixels rounded to nearest: at density 2.0, 5 * 2 + 0.5 = 10.5 truncates
        // to 10 px.
        int padding = (int) (5 * scale + 0.5f);
        // One indicator per page except the last, which only triggers completion.
        for (int i = 0; i < pageCount - 1; i++) {
            img = new ImageView(this);
            img.setImageResource(R.drawable.ic_swipe_indicator_white_18dp);
            img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            img.setAdjustViewBounds(true);
            img.setPadding(padding, 0, padding, 0);
            indicatorLayout.addView(img);
        }

        highlightIndicator(0);
    }

    private void highlightIndicator(int position) {
        ImageView img;
        // Every indicator except a match is made transparent. At position pageCount-1 no indicator
        // matches, so all of them turn transparent.
        if(position < pageCount) {
            for (int i = 0; i < pageCount - 1; i++) {
                img = (ImageView)indicatorLayout.getChildAt(i);
                if (i == position) {
                    img.setColorFilter(getResources().getColor(R.color.text_selected));
                } else {
                    img.setColorFilter(getResources().getColor(android.R.color.transparent));
                }
            }

        }
    }

    public class TourPagerAdapter extends FragmentStatePagerAdapter {
        public TourPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            return TourPageFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }

    public class FadeTransformer implements ViewPager.PageTransformer {
        // Fades the whole page out as it moves away from the center
        public void fadePage(View view, float position) {
            // Cancels the pager's own horizontal slide so the page stays put and only fades. For
            // example, position 0.25 gives alpha 0.75, and pages a full width or more away are
            // hidden.
            view.setTranslationX(view.getWidth() * -position);

            if(position <= -1 || position >= 1) {
                view.setAlpha(0);
            }
            else if( position == 0 ) {
                view.setAlpha(1);
            }
            else {
                view.setAlpha(1 - Math.abs(position));
            }
        }

        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            View welcomeFragment = view.findViewById(R.id.welcome_fragment);
            View heading = view.findViewById(R.id.heading);
            View content = view.findViewById(R.id.content);
            View welcomeImage = view.findViewById(R.id.welcomeImage);

            // Together these two checks cover every position strictly between -1 and 1. They shift
            // the page by the opposite of its scroll offset so it stays in place on screen.
            if (0 <= position && position < 1) {
                view.setTranslationX(pageWidth * -position);
            }

            if(-1 < position && position < 0) {
                view.setTranslationX(pageWidth * -position);
            }

            // Only pages partly in view are animated
            if(!(position <= -1 || position >= 1) && position != 0) {
                if (null != welcomeFragment) {
                    welcomeFragment.setAlpha(1 - Math.abs(position));
                }

                if (null != heading) {
                    // Heading and content move by the full offset and the image by half. With
                    // width 1000 and position 0.5, the page is shifted -500, the heading +500 and
                    // the image +250, and all of them fade to alpha 0.5.
                    heading.setTranslationX(pageWidth * (position));
                    heading.setAlpha(1 - Math.abs(position));
                }

                if (null != content) {
                    content.setTranslationX(pageWidth * (position));
                    content.setAlpha(1 - Math.abs(position));
                }

                if (null != welcomeImage) {
                    welcomeImage.setTranslationX(pageWidth / 2 * (position));
                    welcomeImage.setAlpha(1 - Math.abs(position));
                }
            }
        }
    }

    /**
     * Static entry point the page listener uses to update the indicators.
     */
    public static void selectPage(ProductTourActivity t, int pos) {
       t.highlightIndicator(pos);
    }

    private boolean checkPermissions() {
        List<String> permissions = WelcomeSettings.permissions;

        if(null == permissions)
            return true; //No permissions configured, nothing to request

        return PermissionHelper.requestPermissions(this, permissions, 1);
    }

    private void finishTour() {
        // If the permission check returns false, completion waits for onRequestPermissionsResult,
        // which calls back into finishTour.
        if(!checkPermissions())
            return;

        // The configured listener is told the tour is complete before the activity closes with a
        // fade.
        PageInflatedListener listener = WelcomeConfig.pageListener;
        if(null != listener) {
            listener.onTourComplete(this);
        }
        finish();
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }
    /**
     * Static entry point the button and dialog listeners use to finish the tour.
     */
    public static void completeTour(ProductTourActivity t) {
        t.finishTour();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Only the first denied entry is handled. If none is denied, including an empty result,
        // finishTour runs and checks the permissions again.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                // Once a rationale has been accepted, a second denial shows the denied message,
                // and either button closes the activity without notifying the tour listener.
                if(rationaleShown) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    };

                    PermissionHelper.showAlert(this, "Permission Error", WelcomeSettings.permissionDeniedMessage, listener,
                            listener);
                    return;
                }

                // On a first denial, the rationale dialog marks itself shown and retries
                // completion, which requests the permissions again through checkPermissions.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        setRationaleShown(ProductTourActivity.this, true);
                        completeTour(ProductTourActivity.this);
                    }
                };

                PermissionHelper.showAlert(this, "Permissions required", WelcomeSettings.rationaleMessage, listener,
                        listener);
                return;
            }
        }

        finishTour();
    }


    /**
     * Static setter used from the rationale dialog listener; returns the stored value.
     */
    public static boolean setRationaleShown(ProductTourActivity t, boolean val) {
        t.rationaleShown = val;
        return t.rationaleShown;
    }
}
