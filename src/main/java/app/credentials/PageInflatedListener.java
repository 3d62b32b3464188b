package app.credentials;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Told when a tour page has been inflated (to fill a custom page layout) and when the product
 * tour is complete.
 */
public interface PageInflatedListener {
    void onPageInflated(ViewGroup pageView, int pageIndex, WelcomePage page);

    void onTourComplete(Activity activity);
}
