/*
 * Adds no members; all of its behavior comes from BaseFragment.
 */
package app.contact.dialog;

public class EmptyFragment extends BaseFragment {
}
