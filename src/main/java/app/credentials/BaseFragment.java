package app.credentials;

import android.support.v4.app.Fragment;
import android.text.TextUtils;

/**
 * Base of the credential screens: the login data they fill and the listener that hears of it.
 */
public class BaseFragment extends Fragment {

    /**
     * Told when the login data changes and when a confirmed credential has been saved.
     */
    public interface Listener {
        void onCredentialDataChanged(CredentialData data);

        void onCredentialSaved();
    }

    /**
     * The login data being filled. accountName is the account type the credential is kept under.
     */
    public static class CredentialData {
        public String phone;
        public String email;
        public String deletedAt;
        public boolean starred;
        public String accountName;

        /**
         * The key the contact cache keeps this login under, the same "+" id a saved credential
         * gets; empty without a phone.
         */
        public String getKey() {
            if (TextUtils.isEmpty(phone)) return null;
            return new StringBuilder("+").append(phone).append(deletedAt == null ? "" : deletedAt).toString();
        }
    }
}
