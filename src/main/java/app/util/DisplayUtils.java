package app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import app.session.SettingsStore;

/**
 * View and screen helpers.
 */
public class DisplayUtils {

	/** Finds a view and, when given, sets its click and long-click listeners. */
	public static View findView(View root, int id, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
		View v = root.findViewById(id);
		if (v != null) {
			if (clickListener != null)
				v.setOnClickListener(clickListener);
			if (longClickListener != null)
				v.setOnLongClickListener(longClickListener);
		}
		return v;
	}

	/** The width of the activity's display in pixels. */
	public static int getScreenWidth(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	public static Drawable loadDrawable(Context context, int resId) {
		return ContextCompat.getDrawable(context, resId);
	}

	/** Hides the soft keyboard shown for any view of the layout and refreshes its user info views. */
	public static void hideKeyboardFor(Activity activity, ViewGroup layout) {
		if (activity == null || layout == null)
			return;
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(layout.getWindowToken(), 0);
		showUserInfo(layout);
	}

	/**
	 * Fills the text views named after the stored user info: id "userinfo_credits" shows
	 * SettingsStore.userInfo.credits, id "referral_url" shows SettingsStore.userInfo.referral.url.
	 */
	private static void showUserInfo(ViewGroup layout) {
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if (child instanceof ViewGroup)
				showUserInfo((ViewGroup) child);
			if (!(child instanceof TextView) || child.getId() == View.NO_ID)
				continue;
			try {
				String name = child.getResources().getResourceEntryName(child.getId());
				Object source = null;
				if (name.startsWith("userinfo_"))
					source = SettingsStore.userInfo;
				else if (name.startsWith("referral_"))
					source = SettingsStore.userInfo.referral;
				if (source == null)
					continue;
				Object value = source.getClass().getField(name.substring(name.indexOf('_') + 1)).get(source);
				if (value instanceof Double)
					value = String.format("%.2f", (Double) value);
				((TextView) child).setText(value == null ? "" : value.toString());
			} catch (Exception e) {
				// not a user info view
			}
		}
	}

	/**
	 * Shows the stored user info in the layout's views and makes a touch anywhere outside a text
	 * field hide the soft keyboard.
	 */
	public static void setupLayout(final Activity activity, ViewGroup layout) {
		if (layout == null)
			return;
		showUserInfo(layout);
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if (child instanceof EditText)
				continue;
			child.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					AppUtils.hideKeyboard(activity);
					return false;
				}
			});
			if (child instanceof ViewGroup)
				setupLayout(activity, (ViewGroup) child);
		}
	}

	/**
	 * Shows text in which the first occurrence of link1 (and of link2, when given) is clickable
	 * with span1 (span2).
	 */
	public static void setLinkedText(TextView view, String text, String link1, String link2, ClickableSpan span1, ClickableSpan span2) {
		SpannableString spannable = new SpannableString(text);
		setSpan(spannable, text, link1, span1);
		setSpan(spannable, text, link2, span2);
		view.setText(spannable);
		view.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private static void setSpan(SpannableString spannable, String text, String link, ClickableSpan span) {
		if (link == null || span == null)
			return;
		int start = text.indexOf(link);
		if (start >= 0)
			spannable.setSpan(span, start, start + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
}
