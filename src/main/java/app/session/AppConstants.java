/*
 * Holds fixed values used across the app: callback numbers, credit amounts, a test-call number
 * prefix, product codes, and store and social links. It also has two helpers that read the running
 * package's version from the PackageManager. The credit amounts and the test-call prefix each
 * appear as a String and a long holding the same number, so a change to one must be made to the
 * other.
 */
package app.session;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

public class AppConstants {

	public static final String callbackNumberA = "5550100001";
	public static final String callbackNumberB = "5550100002";
		
	public static final String creditAmountA = "100";
	public static final long   creditAmountALong = 100;
	public static final String creditAmountB = "120";
	public static final long   creditAmountBLong = 120;
	
	/**
	 * Unlike the other fields, this one is neither final nor constant, so any code can change it
	 * at run time.
	 */
	public static int dataVersion = 2;
	public static final String buyCreditsUrl = "https://payments.example/?";
	
	public static final String testCallPrefix = "1000555";
	public static final long   testCallPrefixLong = 1000555;
	public static final String testCallName = "Example Test Call";
	public static final String testCallNumber = "555010000003";
	
	public static final String productCode87 = "87";
	public static final String productCode88 = "88";
	public static final String productCode870 = "870";
	
	public static final Uri marketUri = Uri.parse("market://details?id=com.brarotec.android");    	
	public static final String playStoreUrl = "https://play.google.com/store/apps/details?id=com.brarotec.android";    	
	public static final String facebookUrl = "https://www.facebook.com/exampleapp/";
	
    /**
     * Looks up the context's own package. Returns null when it is not found.
     */
    public static String getVersionName(Context appContext) {
    	try {
			return appContext.getPackageManager().getPackageInfo(
					appContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
    }

    /**
     * Returns the package's versionCode, or 0 when the package manager cannot find the app's own
     * package.
     */
    public static int getVersionCode(Context appContext) {
    	try {
			int result = appContext.getPackageManager().getPackageInfo(
					appContext.getPackageName(), 0).versionCode;
			return result;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
    }
		
}
