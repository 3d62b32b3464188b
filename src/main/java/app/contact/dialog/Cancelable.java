/*
 * Lets a component report whether it may be cancelled.
 */
package app.contact.dialog;

public interface Cancelable {
    public boolean canCancel();
}
