package app.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.brarotec.android.ApiClient;
import com.brarotec.android.AppSettings;
import com.brarotec.android.BraroTec;
import com.brarotec.android.BraroTecRMS;
import com.brarotec.android.BraroTecSMSScreenAlias;
import com.brarotec.android.BraroTecVoIPCallScreenAlias;
import com.brarotec.android.CallActionHelper;
import com.brarotec.android.MainApplication;
import com.brarotec.android.activities.MainActivity;

import java.lang.reflect.Field;
import java.util.Set;

@SuppressWarnings("unused")
public class AppUtils {

	public static String TAG = "Utils";

    /**
     * Checks if is valid email.
     *
     * @param target
     *            the text to check
     * @return true, if is valid email
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

	/**
	 * Returns <code>true</code> iff the given string is null or contains only
	 * whitespace characters.
	 */
	public static boolean isBlank(String s) {
		return (s == null) || (s.trim().length() == 0);
	}

	public static boolean supportsAudioSession() {
		return true;
	}

	public static boolean supportsThreadPriority() {
		return true;
	}

	public static boolean supportsWebViewBridge() {
		return true;
	}

	public static boolean supportsFragments() {
		return true;
	}

	public static boolean supportsMediaCodec() {
		return true;
	}

	/**
	 * Returns <code>true</code> iff the given Android version is <em>at least</em> Jelly Bean MR2.
	 */
	public static boolean isJellyBeanMr2OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/** Ice Cream Sandwich on: display photos, headset connection broadcasts, rich notifications. */
	public static boolean supportsNotifications() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * Retrieves a static field value, given the absolute path to it as
	 * "package.Type.field".
	 * @param staticField the static field path
	 * @return the field's value
	 * @throws ClassNotFoundException if the type named in the path does not exist
	 * @throws IllegalAccessException if the security settings disallow such access
	 * @throws NoSuchFieldException if the field does not exist
	 */
	public Object getStaticFieldValue(String staticField) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {

		// Split type and field name
		int index = staticField.lastIndexOf(".");

		// Get type and field name strings
		String typeString = staticField.substring(0, index);
		String fieldString = staticField.substring(index + 1);

		// Find the type in runtime and return the requested field object
		Class<?> type = Class.forName(typeString);
		Field field = type.getDeclaredField(fieldString);

		return field.get(null);
	}

    /**
     * Now.
     *
     * @return the current time in milliseconds
     */
    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Check Validation of email, ignoring surrounding whitespace.
     *
     * @param email
     * @return boolean
     */
    public static final boolean isValidEmailTrimmed(String email) {
        if (TextUtils.isEmpty(email.trim())) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
        }
    }

    /**
     * Hide keyboard.
     *
     * @param activity
     *            the activity
     */
    public static final void hideKeyboard(Activity activity) {
        if (null == activity) return;
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocusedView = activity.getCurrentFocus();
        if (null != currentFocusedView)
            imm.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Copies every non-null field declared by the class of p1 into p2.
     *
     * @param <T1>
     *            the source type
     * @param <T2>
     *            the target type
     * @param p1
     *            the source object
     * @param p2
     *            the target object
     * @throws IllegalAccessException
     *             the illegal access exception
     */
    public static <T1, T2> void copyFields(T1 p1, T2 p2) throws IllegalAccessException {
        Field[] f1 = p1.getClass().getDeclaredFields();
        for (Field f : f1) {
            f.setAccessible(true);
            Object value = f.get(p1);
            if (null != value)
                f.set(p2, value);
        }
    }

    /**
     * Gets the static string.
     *
     * @param c
     *            the class declaring the field
     * @param name
     *            the field name
     * @return the static string, or null if it can't be read
     */
    public static String getStaticString(Class c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            if (null == f) {
                return null;
            }
            return (String) f.get(null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Used for generating TAG used for Logs.
     * Returns the class's static TAG field, or the class name when that is missing or empty.
     *
     * @param c
     *            the class
     * @return the tag
     */
    public static String getTag(Class c) {
        String tag = getStaticString(c, "TAG");
        return (null == tag || tag == "") ? c.getName() : tag;
    }

    /**
     * Show Fragment Exclusive.
     * Shows the given fragment and hides all other fragments of the manager.
     *
     * @param manager
     *            the FragmentManager instance.
     * @param f
     *            the fragment to show
     */
    public static void showFragmentExclusive(FragmentManager manager, Fragment f) {
        FragmentTransaction ft = manager.beginTransaction();
        for (Fragment frag : manager.getFragments()) {
            if (null != frag) {
                if (frag == f)
                    ft.show(frag);
                else
                    ft.hide(frag);
            }
        }
        ft.commit();
    }

    /**
     * Returns an array containing {@link Field} objects reflecting the fields of
     * {@link Class} object declared in that one class only.
     * This will not return the parent classes fields.
     *
     * @param classWhoseFieldsToBeCopied the class whose fields are to be returned
     * @return an array containing field objects for all fields declared in the one source class only
     */
    public static Field[] listDeclaredFields(Class classWhoseFieldsToBeCopied) {
        return classWhoseFieldsToBeCopied.getDeclaredFields();
    }

    /**
     * Returns to main activity.
     */
    public static void returnToMain() {
        Context activity = MainApplication.getAppContext();
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("exit", true);
        activity.startActivity(intent);
    }

    /**
     * Show Fragment.
     *
     * @param manager
     *            the FragmentManager instance.
     * @param fragmentClass
     *            the fragment class
     * @param containerId
     *            the container id
     * @param tag
     *            the tag
     * @param bundle
     *            the bundle
     * @param isAddedToBackStack
     *            the is added to back stack
     * @return the fragment
     */
    public static Fragment showFragment(FragmentManager manager, Class fragmentClass, int containerId, String tag, Bundle bundle, boolean isAddedToBackStack) {

        Fragment f = null;
        if (TextUtils.isEmpty(tag)) {
            tag = AppUtils.getTag(fragmentClass);
        }

        if (!TextUtils.isEmpty(tag)) {
            if (manager.popBackStackImmediate(tag, 0))
                return manager.findFragmentByTag(tag);

            f = manager.findFragmentByTag(tag);
            if (f != null && f.isVisible()) {
                return f;
            }
        }

        if (f == null) {
            try {
                f = (Fragment) fragmentClass.newInstance();
                if (bundle != null)
                    f.setArguments(bundle);
            } catch (Exception e) {
                e.printStackTrace();
                return f;
            }
        }

        if (f instanceof DialogFragment) {
            ((DialogFragment) f).show(manager, tag);
            manager.executePendingTransactions();
            return f;
        }

        FragmentTransaction ft = manager.beginTransaction();
        if (f.isAdded()) {
            ft.show(f);
        } else {
            ft.replace(containerId, f, tag);
        }

        if (isAddedToBackStack == true)
            ft.addToBackStack(tag);

        if (bundle != null && bundle.getBoolean("commitAllowingStateLoss", false))
            ft.commitAllowingStateLoss();
        else
            ft.commit();
        return f;
    }

    /**
     * Capitalizes the String.
     *
     * @param s
     *            the string
     * @return the string
     */
    public static String capitalize(String s) {
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Gets the visible fragment.
     *
     * @param manager
     *            the manager
     * @return the visible fragment
     */
    public static Fragment getVisibleFragment(FragmentManager manager) {
        for (Fragment f : manager.getFragments()) {
            if (f != null && f.isVisible() && f.getUserVisibleHint()) {
                return f;
            }
        }
        return null;
    }

    /**
     * Null checks on the CharSequence returned from EditText's getText() value and returns true if Null or Blank.
     *
     * @param string the CharSequence to be analyzed
     * @return {@code true} if given String is null or blank, {@code false} otherwise.
     */
    public static boolean isNullOrBlank(CharSequence string) {
        return (null == string || isBlank(string.toString()));
    }
    
    /**
     * Booleanchecks on Editable to return if its empty or not.
     * @param string Editable to be null-checked
     * @return <code>true</code> if string is null or blank, <code>false</code> otherwise
     */
    public static boolean isNullOrBlankEditable(Editable string) {
    	if (string == null) {
            return true;
        }
    	return isBlank(string.toString());        
    }

    /**
     * Sleeps for at least the given amount of time.
     * @param timeout the number of milliseconds to sleep
     * @return <code>true</code> iff the sleep was uninterrupted
     */
    public static boolean sleep(long timeout) {
        return sleepWithYield(timeout, false);
    }

    /**
     * Sleeps for at least the given amount of time.
     * @param timeout the number of milliseconds to sleep
     * @param yieldFirst if true, yield before sleeping
     * @return <code>true</code> iff the sleep was uninterrupted
     */
    public static boolean sleepWithYield(long timeout, boolean yieldFirst) {
        if (yieldFirst) {
            long t = System.currentTimeMillis();
            Thread.yield();
            t = System.currentTimeMillis() - t;
            if (t >= timeout) {
                return true;
            }
            timeout -= t;
        }
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            return false;
        }
        return true;
    }

    /**
     * Keeps the soft keyboard hidden when the activity's window gets focus.
     * @param activity
     */
    public static final void setResizeOnKeyboard(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
	
	/**
	 * Copies all of the fields from one given object to the other given object as long as / provided in the two
     * objects are identical / same in terms of the name of the fields defined in them.
	 * copy(Object, Object) uses {@link Class#getDeclaredFields()} to return an array of {@link Field} objects reflecting
	 * all the fields declared by the class or interface represented by first Object.
	 * 
	 * @param p1
	 *            the source object
	 * @param p2
	 *            the target object
	 * @throws IllegalAccessException
	 *             the illegal access exception
	 * @throws NoSuchFieldException
	 *             Occurs if the given field, with no matching name, can't be found in p2.
	 * @see Class#getDeclaredFields()
	 */
    @SuppressWarnings("static-access")
    public static <T1, T2> void copyMatchingFields(T1 p1, T2 p2) throws IllegalAccessException, NoSuchFieldException {
        Class<?> classP1 = p1.getClass();
        Class<?> classP2 = p2.getClass();

        // These fields represent all the declared fields in class P1..
        Field[] f1 = classP1.getDeclaredFields();

        for (Field f : f1) {
            // Throws NoSuchFieldException if p2 has no field of that name.
            Field field = classP2.getDeclaredField(f.getName());
            Object fieldValue = f.get(p1);
            if (null != fieldValue)
                field.set(p2, fieldValue);
        }
    }

    /**
     * Copies all the fields in the given two objects provided that the objects are exactly same.
     * This method can be used to copy all the fields of one object to another i.e. identical
     * objects and you should be carefully passing parameters with this method unlike
     * @see AppUtils#copyMatchingFields
     *
     * @param p1 The object whose field values have to be got from.
     * @param p2 The object to whom the field values should be set to.
     * @param fields The declared fields of the given object.
     */
    public static <T1, T2> void copyFieldValues(T1 p1, T1 p2, Field[] fields) {
        for (Field f : fields) {
            try {
                Object value = f.get(p1);
                if (null != value)
                    f.set(p2, value);
            } catch (Exception e) {
            }
        }
    }

	/**
     * Restarts the application. Use it only when required... 
	 * @param mainActivity the Class to be started again once application is restarted.
	 * 		if this is <code>null</code>, then the application will be exited!
	 */
	public static void restartApplication(Context context, Class mainActivity) {
		if (null==mainActivity) {
			System.exit(0);
			return;
		}
		if (null==context) {
			context = MainApplication.getAppContext();
		}
		Intent mStartActivity = new Intent(context, mainActivity);
        int mPendingIntentId = 123456;
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.runFinalization();
        System.exit(0);        
	}

    /**
     * Enumerates through the Bundle and formats every name:value pair.
     * @param b bundle object to enumerate
     */
    public static void logBundle(String TAG, Bundle b) {
        Set<String> keys = b.keySet();
        for (String key : keys) {
            Object value = b.get(key);
            String keyValue = String.format("%s = %s (%s)", key, String.valueOf(value), value == null ? "null" : value.getClass().getName());
        }
    }

    /*
     * Members the older version calls (BraroTecRMS, BraroTecServices, JNIToJavaInterface,
     * SyncContactsService and the older screens).
     */

    /** Splits at each occurrence of the separator, which is taken literally. */
    public static String[] split(String text, String separator) {
        return text.split(java.util.regex.Pattern.quote(separator), -1);
    }

    public static String numberToString(long number) {
        return Long.toString(number);
    }

    /** 1 for a well-formed email address, 0 otherwise; the engine gets it with the credentials. */
    public static short getEmailStatus(String email) {
        return (short) (isValidEmailTrimmed(email) ? 1 : 0);
    }

    /** The key of the current network: the Wi-Fi BSSID, else the mobile operator's name. */
    public static String getNetworkKey() {
        Context context = MainApplication.getAppContext();
        if (context == null) {
            return "";
        }
        try {
            android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            String bssid = (wifi == null || wifi.getConnectionInfo() == null) ? null : wifi.getConnectionInfo().getBSSID();
            if (bssid != null) {
                return bssid;
            }
            String operator = ((android.telephony.TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
            return (operator == null) ? "" : operator;
        } catch (Exception e) {
            return "";
        }
    }

    private static String cpuInfoField(String... names) {
        for (String line : DeviceUtils.readCpuInfo().split("\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                String key = line.substring(0, colon).trim();
                for (String name : names) {
                    if (key.equalsIgnoreCase(name)) {
                        return line.substring(colon + 1).trim();
                    }
                }
            }
        }
        return "";
    }

    /** The CPU vendor id. */
    public static String getCpuVendorId() {
        return cpuInfoField("vendor_id", "CPU implementer", "Hardware");
    }

    /** The CPU model name. */
    public static String getCpuModelName() {
        return cpuInfoField("model name", "Processor");
    }

    /** Fills the settings from the older preference keys when no legacy record is there. */
    public static void migrateSettings(android.content.SharedPreferences prefs, AppSettings settings) {
        settings.email = prefs.getString("email", settings.email);
        settings.password = prefs.getString("password", settings.password);
        settings.callbackNumber = prefs.getString("callbackNumber", settings.callbackNumber);
        settings.countryCode = prefs.getString("countryCode", settings.countryCode);
    }

    /** Whether the older version is signed in (it holds a session cookie). */
    public static boolean isActivated(Context context) {
        BraroTecRMS rms = ((BraroTec) context.getApplicationContext()).getRms();
        return rms.getCookie().length() > 0;
    }

    /** Whether the user must type the phone number (the platform no longer hands it out). */
    public static boolean isPhoneNumberRequired(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * Offers the app for the phone's own calls and messages (the alias screens) or withdraws it,
     * and keeps the choice in the older settings.
     */
    public static void setNativeIntegrated(Context context, boolean integrated) {
        ((BraroTec) context.getApplicationContext()).getRms().integrateNativeCallAndSMS(integrated);
        int state = integrated ? android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        android.content.pm.PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(new android.content.ComponentName(context, BraroTecSMSScreenAlias.class), state,
                android.content.pm.PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(new android.content.ComponentName(context, BraroTecVoIPCallScreenAlias.class), state,
                android.content.pm.PackageManager.DONT_KILL_APP);
    }

    /** Buys credits through the store; the credits are then read again from the engine. */
    public static void startPurchase(Activity activity, ApiClient api, BraroTecRMS rms) {
        if (com.android.vending.billing.PurchaseStore.startPurchase(activity, "credits")) {
            api.refreshPurchases(null);
        } else {
            android.widget.Toast.makeText(activity, "Purchases are not available", android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /** Whether the text is a dialable number: digits with separators and at most one leading '+'. */
    public static boolean isPhoneNumber(String text) {
        return text != null && text.trim().matches("\\+?[0-9 ()\\-.]*[0-9][0-9 ()\\-.]*");
    }

    /** A list of the comma-separated numbers; picking one calls it. */
    public static android.app.AlertDialog createProfilesDialog(String numbers, final Activity activity) {
        final String[] items = numbers.split(",");
        return new android.app.AlertDialog.Builder(activity).setItems(items, new android.content.DialogInterface.OnClickListener() {
            public void onClick(android.content.DialogInterface dialog, int which) {
                CallActionHelper.call(items[which].trim(), activity);
            }
        }).create();
    }

    /** The leading number of an id text ("123" or "123,..."), 0 when there is none. */
    public static long parseId(String text) {
        if (text == null) {
            return 0;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*(\\d+)").matcher(text);
        try {
            return m.find() ? Long.parseLong(m.group(1)) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A number's digits as a long, 0 when it has none (the older version's user id of a number). */
    public static long toNumberId(String number) {
        String digits = (number == null) ? "" : number.replaceAll("[^0-9]", "");
        try {
            return (digits.length() == 0) ? 0 : Long.parseLong(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static long getUserId(String number) {
        return toNumberId(number);
    }

    /** The key under which a normalized number's interactions are kept. */
    public static long getNumberHash(String normalizedNumber) {
        return toNumberId(normalizedNumber);
    }

    /** A count for display ("1,234"); the short form shows thousands as "1.2k". */
    public static String formatCount(long count, boolean shortForm) {
        if (shortForm && count >= 1000) {
            return String.format(java.util.Locale.US, "%.1fk", count / 1000.0);
        }
        return java.text.NumberFormat.getIntegerInstance().format(Math.max(0, count));
    }

    /** Tab titles are shown next to the icons on wide screens only. */
    public static boolean shouldShowTabText(Context context) {
        return context.getResources().getConfiguration().screenWidthDp >= 480;
    }

    /** Big-endian value of length bytes from offset. */
    public static long bytesToLong(byte[] data, int offset, int length) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | (data[offset + i] & 0xff);
        }
        return value;
    }

    /** A number of 5 to 15 digits, written with phone characters only. */
    public static boolean isValidNumber(String number) {
        if (!isPhoneNumber(number)) {
            return false;
        }
        int digits = number.replaceAll("[^0-9]", "").length();
        return digits >= 5 && digits <= 15;
    }

    /** A past time as the older screens show it: the time today, else the date and time. */
    public static String formatTime(long time, boolean withSeconds) {
        java.util.Calendar then = java.util.Calendar.getInstance();
        then.setTimeInMillis(time);
        java.util.Calendar now = java.util.Calendar.getInstance();
        boolean today = then.get(java.util.Calendar.YEAR) == now.get(java.util.Calendar.YEAR)
                && then.get(java.util.Calendar.DAY_OF_YEAR) == now.get(java.util.Calendar.DAY_OF_YEAR);
        String pattern = (today ? "" : "MMM d, ") + (withSeconds ? "HH:mm:ss" : "HH:mm");
        return new java.text.SimpleDateFormat(pattern, java.util.Locale.getDefault()).format(new java.util.Date(time));
    }

    public static int getScreenOrientation(Activity activity) {
        return DeviceUtils.getPreferredOrientation(activity);
    }

    public static android.app.AlertDialog createAlertDialog(String message, Activity activity) {
        return new android.app.AlertDialog.Builder(activity).setMessage(message).setPositiveButton("OK", null).create();
    }

    @TargetApi(11)
    public static void placeholder() {}
}
