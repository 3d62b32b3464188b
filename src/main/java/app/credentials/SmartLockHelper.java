package app.credentials;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import app.util.Logger;
import app.phone.ContactCache;
import app.phone.ContactCache.ContactInfo;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.common.api.Status;

import java.lang.ref.WeakReference;

/**
 * Loads and saves the user's credential through the Smart Lock Credentials API.
 */
public class SmartLockHelper implements
        b.b.a.b.d.u.k.b_2,
        b.b.a.b.d.u.k.c {

    public static final String LOG_TAG = "LoginCredentials";

    public AppCompatActivity activity = null;
    public String accountName;
    public WeakReference<SmartLockCallback> callbackRef = null;
    public int saveRequestCode = -1;
    public int resolveRequestCode = -1;
    public int retryCode = -1;

    // The contact found for the last loaded credential
    public ContactInfo savedCredential = null;

    // Stores whether or not we requested the hint. It's used to identify how to handle the result
    public boolean hintRequested = false;


    /**
     * This is used to pass back the credentials when loaded
     */
    public interface SmartLockCallback {
        void onCredentialLoaded(ContactInfo credential);
        void onCredentialSaved();
    }

    // <editor-fold desc="Lifecycle methods">

    public void onActivityResult(int requestCode, int resultCode, Intent credentialIntent) {
        // Save results are recognised by request code alone and report success whatever resultCode
        // is; returning here keeps them out of the load handling below.
        if(saveRequestCode == requestCode) {
            SmartLockCallback scb = callbackRef.get();
            if (scb != null) scb.onCredentialSaved();
            return;
        }
        if (resultCode == AppCompatActivity.RESULT_OK) {
            // A RESULT_OK without this extra reports nothing to the callback.
            Credential credential = credentialIntent.getParcelableExtra("com.google.android.gms.credentials.Credential");
            if (credential != null) {
                // The credential's j() value is the key parseCredential looks up in ContactCache.
                parseCredential( credential.j() );
            }
        } else {
            // A failed hint picker falls back once to a direct request; requestCredentials clears
            // the flag, so a second failure reaches the callback with null.
            if(hintRequested) {
                hintRequested = false;
                requestCredentials(requestCode);
                return;
            }
            SmartLockCallback scb = callbackRef.get();
            if (scb != null) scb.onCredentialLoaded(null);
        }
    }

    //</editor-fold>

    public b.b.a.b.d.u.k apiClient = null;
    public b.b.a.b.b.l.f.a_2 credentialRequest = null;
    @Override
    public void a(@Nullable Bundle bundle) {
}

    @Override
    public void a(int i) {}

    @Override
    public void a(@NonNull b.b.a.b.d.c connectionResult) {}

    public SmartLockHelper(
            AppCompatActivity activity,
            String accountName,
            SmartLockCallback scb) {
        this.activity = activity;
        this.accountName = accountName;

        // Held weakly so the helper does not keep the caller alive; every use checks get() for
        // null.
        callbackRef = new WeakReference<SmartLockCallback>(scb);
        // The client is built in the constructor, so requests made right after construction go to
        // it.
        buildApiClient();
    }

    /**
     * Builds the Api client with the Credentials API and connects it.
     */
    private void buildApiClient() {

        // Note that we're using the same callback object for both connection-based callbacks
        apiClient = new b.b.a.b.d.u.k.a_2(activity)
                .a(b.b.a.b.b.l.a_2.f)
                .a((b.b.a.b.d.u.k.b_2) this)
                .a((b.b.a.b.d.u.k.c) this)
                .a(
                        activity,
                        this
                )
                .a();
        apiClient.c();

    }

    /**
     * Requests the saved credential for the account name.
     */
    public void requestCredentials(int REQUEST_CODE_RESOLVE_LOAD) {
        // Cleared first so a failed result from this request goes to the callback instead of
        // looping back here.
        hintRequested = false;
        // Without an account name nothing is requested and the callback never fires.
        if (accountName == null || TextUtils.isEmpty(accountName)) return;

        // Must differ from saveRequestCode, otherwise onActivityResult handles the resolution
        // result as a save.
        resolveRequestCode = REQUEST_CODE_RESOLVE_LOAD;
        // Request the credentials saved for the account type.
        credentialRequest = new b.b.a.b.b.l.f.a_2
                .a_3()
                .a(new String[]{accountName})
                .a();

        b.b.a.b.b.l.a_2.i.a(
                apiClient, credentialRequest).a(new b.b.a.b.d.u.t<b.b.a.b.b.l.f.c>() {
            @Override
            public void a(@NonNull b.b.a.b.b.l.f.c credentialRequestResult) {

                Status status = credentialRequestResult.getStatus();
                if (status.m()) {
                    // Successfully read the credential without any user interaction.
                    Credential credential = credentialRequestResult.c();
                    String phone = credential.j();
                    parseCredential(phone);
                } else if (status.j()) {
                    try {
                        // The outcome of this resolution comes back through onActivityResult with
                        // resolveRequestCode.
                        status.a(activity, resolveRequestCode);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * Looks up the contact for the loaded credential id and passes it to the callback.
     */
    private void parseCredential(String key) {
        // An empty key ends here without a callback.
        if (TextUtils.isEmpty(key)) return;
        // Kept so saveCredential can skip saving a contact equal to this one.
        savedCredential = ContactCache.getContactInfo(key);
        SmartLockCallback scb = callbackRef.get();
        if (scb != null) scb.onCredentialLoaded(savedCredential);
    }

    // <editor-fold desc="ContactInfo Operations">

    /**
     * Request that the Credentials API should save a new credential.
     */
    public void saveCredential(
            ContactInfo contact,
            int REQUEST_CODE_RESOLVE_SAVE) {

        // A null contact or missing account returns without onCredentialSaved.
        if (contact == null) return;

        if (accountName == null || TextUtils.isEmpty(accountName)) return;

        // Nothing to save when the contact equals the credential already loaded
        if (savedCredential != null &&
              savedCredential.lastUpdated != null &&
              savedCredential.deletedAt != null &&
              contact.deletedAt.contentEquals(savedCredential.deletedAt) &&
              contact.lastUpdated.contentEquals(savedCredential.lastUpdated)) {
            SmartLockCallback scb = callbackRef.get();
            if (scb != null) scb.onCredentialSaved();
            return;
        }
        // Example: lastUpdated "5551234" and deletedAt "7" give "+55512347"; a null field is
        // appended as the text "null".
        String parsedId = new StringBuilder("+").append( contact.lastUpdated ).append( contact.deletedAt ).toString();

        // Set before the save starts so a resolution result is routed to the save branch of
        // onActivityResult.
        saveRequestCode = REQUEST_CODE_RESOLVE_SAVE;

        Credential credential = new Credential
                .a_2(parsedId)
                .a(accountName)
                .a();

        // Save the credential for future use.
        b.b.a.b.b.l.a_2.i.a(apiClient, credential).a(new b.b.a.b.d.u.t<b.b.a.b.d.u.s>() {
            @Override
            public void a(b.b.a.b.d.u.s result) {
                Status status = result.getStatus();
                if (status.m()) {
                    SmartLockCallback scb = callbackRef.get();
                    if (scb != null) scb.onCredentialSaved();
                } else {
                    if (status.j()) {
                        // Try to resolve the save request.
                        try {
                            status.a(activity, saveRequestCode);
                        } catch (Exception e) {
                            // Could not resolve the request
                        }
                    }
                }
            }
        });
    }

    //</editor-fold>

    //<editor-fold desc="Select accounts based on hint">
    public void showHintPicker( int REQUEST_CODE_RESOLVE_LOAD, boolean isGmail) {
        // Only when isGmail is true does a failed picker fall back to requestCredentials;
        // otherwise the failure reports null at once.
        hintRequested = isGmail;
        HintRequest req = new HintRequest
                .a_2()
                .a(new CredentialPickerConfig.a_2()
                        .c( true )
                        .a())
                .c( true )
                .a( false )
                .a();

        credentialRequest = new b.b.a.b.b.l.f.a_2
                .a_3()
                .a( new String[]{accountName} )
                .a();
        // Get the hint picker intent and start it; the result comes back to the activity.
        PendingIntent mCredentialsIntent = b.b.a.b.b.l.a_2.i.a( apiClient, req );
        try {
            // The result returns to the activity, which has to pass it to onActivityResult.
            activity.startIntentSenderForResult(
                    mCredentialsIntent.getIntentSender(),
                    REQUEST_CODE_RESOLVE_LOAD, null, 0, 0, 0);
        } catch (Exception e) {
            // A launch failure is only logged and no callback fires.
            Logger.e(LOG_TAG, new StringBuilder("Exception ").append( e.getMessage()).toString());
        }
    }

    //</editor-fold>

}
