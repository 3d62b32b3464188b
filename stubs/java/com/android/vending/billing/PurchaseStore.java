// Stand-in for the store's in-app billing service (Google Play billing), which can't be had
// here. It answers unpaid: no purchase is ever made or found.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class PurchaseStore {

    private PurchaseStore() {
    }

    /** The purchases the store reports for this user. */
    public static List<String> getPurchases(Context context) {
        return new ArrayList<String>();
    }

    /** Starts a purchase flow; the stand-in has none, so nothing is bought and false is returned. */
    public static boolean startPurchase(Activity activity, String sku) {
        return false;
    }
}
