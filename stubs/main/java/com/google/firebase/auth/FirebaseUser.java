// Stand-in for com.google.firebase.auth.FirebaseUser (firebase-auth).
package com.google.firebase.auth;

import android.net.Uri;

public class FirebaseUser {
    private final String uid;
    private final String email;
    private final String providerId;

    FirebaseUser(String uid, String email, String providerId) {
        this.uid = uid;
        this.email = email;
        this.providerId = providerId;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Always null in this stub, whereas firebase-auth returns the profile's name when one is set.
     */
    public String getDisplayName() {
        return null;
    }

    public String getProviderId() {
        return providerId;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    public String getPhoneNumber() {
        return null;
    }
}
