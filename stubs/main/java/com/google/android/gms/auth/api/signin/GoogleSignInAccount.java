// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (play-services-auth): the
// account Google's sign-in screen returned, read from the keys id, email, displayName, photoUrl, idToken.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;
import android.os.Bundle;

public class GoogleSignInAccount {
    private final Bundle fields;

    GoogleSignInAccount(Bundle fields) {
        this.fields = fields;
    }

    public String getId() {
        return fields.getString("id");
    }

    public String getEmail() {
        return fields.getString("email");
    }

    public String getDisplayName() {
        return fields.getString("displayName");
    }

    public Uri getPhotoUrl() {
        String url = fields.getString("photoUrl");
        return url != null ? Uri.parse(url) : null;
    }

    public String getIdToken() {
        return fields.getString("idToken");
    }
}
