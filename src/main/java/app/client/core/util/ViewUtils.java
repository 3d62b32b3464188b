package app.client.core.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * View helpers.
 */
public class ViewUtils {

	/** Fades the view in (visible) or out over durationMs; a faded-out view ends GONE. */
	public static void animateVisibility(final View view, final boolean visible, int durationMs) {
		if (view == null)
			return;
		view.animate().cancel();
		if (visible) {
			view.setAlpha(0f);
			view.setVisibility(View.VISIBLE);
		}
		view.animate().alpha(visible ? 1f : 0f).setDuration(durationMs).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				view.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}
}
