/*
 * Callback that hands a filter string to filterContacts.
 */
package app.contact.dialog;

public interface TextCallback {
    public void filterContacts(String filter);
}
