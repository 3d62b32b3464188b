/*
 * Sets up the Conference tab: tab index 1, the tab name as title, and a Cancel button.
 */
package app.contact.dialog;

public class ConferenceFragment extends BaseTabFragment {
	public static final String TAG = "ConferenceFragment";
	public static final String TABNAME = "Conference";

	public ConferenceFragment() {
		tabIndex = 1;
		hasCancelButton = true;
		cancelLabel = "Cancel";
		title = TABNAME;
	}
}
