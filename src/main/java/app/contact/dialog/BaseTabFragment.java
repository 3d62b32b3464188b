package app.contact.dialog;

/**
 * Base of a fragment shown as a tab: its position, and whether the tab offers a cancel button
 * and with which label. The title is BaseFragment's.
 */
public class BaseTabFragment extends BaseFragment {
	public int tabIndex = 0;
	public boolean hasCancelButton = false;
	public String cancelLabel = null;
}
