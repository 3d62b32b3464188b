// Stand-in for Google Play services Smart Lock (a sign-in service, not rebuilt), under the name
// SmartLockHelper uses: a saved credential (id and account type). a_2 builds one; j() is its id.
package com.google.android.gms.auth.api.credentials;

import android.os.Parcel;
import android.os.Parcelable;

public class Credential implements Parcelable {
    public final String id;
    public final String accountType;

    public Credential(String id, String accountType) {
        this.id = id;
        this.accountType = accountType;
    }

    public String j() {
        return id;
    }

    public static class a_2 {
        private final String id;
        private String accountType;

        public a_2(String id) {
            this.id = id;
        }

        public a_2 a(String accountType) {
            this.accountType = accountType;
            return this;
        }

        public Credential a() {
            return new Credential(id, accountType);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(accountType);
    }

    public static final Creator<Credential> CREATOR = new Creator<Credential>() {
        @Override
        public Credential createFromParcel(Parcel in) {
            return new Credential(in.readString(), in.readString());
        }

        @Override
        public Credential[] newArray(int size) {
            return new Credential[size];
        }
    };
}
