/*
 * Builds the credential data for a login screen and keeps a listener informed whenever it changes.
 * The constructor fills the data with setCredentialData, notifies the listener, then creates a
 * SmartLockHelper and opens its hint picker. Activity results must be passed to
 * forwardActivityResult, after which the helper calls back into onCredentialLoaded or
 * onCredentialSaved. If nothing loads and no phone is set, an AccountDialog collects the value
 * instead. saveIfConfirmed hands the current data to the helper.
 */
package app.credentials;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import app.phone.ContactCache;
import app.phone.ContactCache.ContactInfo;

import java.lang.ref.WeakReference;

/**
 * Fills the credential data from Smart Lock or the contact cache and notifies the listener.
 */

public class LoginPresenter implements SmartLockHelper.SmartLockCallback {

    /**
     * Held weakly; every notify path returns quietly when the reference is null or cleared.
     */
    public WeakReference<BaseFragment.Listener> listenerRef = null;
    public BaseFragment.CredentialData credentialData = null;
    public AppCompatActivity activity = null;
    public SmartLockHelper helper = null;
    public ContactCache.ContactInfo savedCredential = null;
    public int requestCode = -1;

    public LoginPresenter(
            AppCompatActivity activity,
            BaseFragment.CredentialData data,
            BaseFragment.Listener listener,
            int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
        // A null listener leaves listenerRef null, so notifications are skipped entirely.
        if (listener != null) listenerRef = new WeakReference<>(listener);

        setCredentialData(data);
        notifyCredentialChanged();

        // Created only after setCredentialData, which never leaves credentialData null, so
        // accountName can be read here.
        helper = new SmartLockHelper(
                getActivity(),
                credentialData.accountName,
                this
        );
        // Passes true when an account name exists; a cancelled hint then makes the helper fall
        // back to requestCredentials with the same request code.
        helper.showHintPicker(this.requestCode,
                credentialData.accountName != null);
    }

    private AppCompatActivity getActivity() { return activity; }
    private void notifyCredentialChanged() {
        if (listenerRef == null) return;
        BaseFragment.Listener listener = listenerRef.get();
        if (listener == null) return;
        listener.onCredentialDataChanged(credentialData);
    }

    //Receives the call back from the helper
    @Override
    public void onCredentialLoaded(ContactInfo credential) {
        // A loaded credential overwrites phone, email and deletedAt. A null result opens the
        // dialog only while phone is still empty.
        if (credential != null) {
            credentialData.phone = credential.lastUpdated;
            credentialData.email = credential.email;
            credentialData.deletedAt = credential.deletedAt;
            notifyCredentialChanged();
            return;
        } else if (TextUtils.isEmpty(credentialData.phone)){
            showAccountDialog();
        }
    }

    /**
     * If the smartlock helper fails to find a credential, show an account dialog
     * to let the user enter their credentials directly
     */
    public void showAccountDialog() {
        AccountDialog accountDialog = new AccountDialog();
        accountDialog.setListener( new AccountDialog.Listener() {

            @Override
            public void onAccountEntered( String firstName, String lastName) {
                credentialData.phone = lastName;
                // Re-running setCredentialData applies the cache overlay for the key built from
                // the newly entered value.
                LoginPresenter.this.setCredentialData( credentialData );
                LoginPresenter.this.notifyCredentialChanged();
            }

            @Override
            public void onCancelled() {
            }
        });
        accountDialog.show( activity.getSupportFragmentManager(), null);
    }

    @Override
    public void onCredentialSaved() {
        if (listenerRef == null) return;
        BaseFragment.Listener listener = listenerRef.get();
        if (listener == null) return;
        listener.onCredentialSaved();
    }

    /**
     * Saves the current credential data through Smart Lock when confirmed.
     */
    public void saveIfConfirmed(boolean confirm) {
        if (!confirm) return;
        ContactInfo contact = new ContactInfo();
        contact.lastUpdated = credentialData.phone;
        contact.deletedAt = credentialData.deletedAt;
        // The save uses requestCode + 1 (for example 10 for the hint, 11 for the save), because
        // the helper treats a result whose code equals its saveRequestCode as a save result.
        helper.saveCredential(contact, requestCode + 1);
    }

    public void forwardActivityResult(int requestCode, int resultCode, Intent data) {
        helper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores and returns the same object, replacing null with a new CredentialData.
     */
    public BaseFragment.CredentialData setCredentialData( BaseFragment.CredentialData data ) {

        credentialData = data;

        if (credentialData == null) {
            credentialData = new BaseFragment.CredentialData();
        }

        // Only a null phone triggers the cache defaults; an empty string is kept as it is.
        if (credentialData.phone == null ) {
            ContactCache.init( activity.getApplicationContext());
            credentialData.phone = ContactCache.getStoreName();
            credentialData.email = ContactCache.getLastSyncKey();
        }

        String key = credentialData.getKey();
        if (!TextUtils.isEmpty(key)) {
            savedCredential = ContactCache.getContactInfo( key );
        }

        // Non-empty cached fields override the current values, while starred is always copied.
        if(savedCredential != null) {
            credentialData.starred = savedCredential.starred;
            if (!TextUtils.isEmpty(savedCredential.email)) {
                credentialData.email = savedCredential.email;
            }
            if (!TextUtils.isEmpty(savedCredential.lastUpdated)) {
                credentialData.phone = savedCredential.lastUpdated;
            }
            if (!TextUtils.isEmpty( savedCredential.deletedAt)) {
                credentialData.deletedAt = savedCredential.deletedAt;
            }
        }
        return credentialData;
    }
}
