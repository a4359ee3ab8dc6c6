// Stand-in for com.google.firebase.auth.AuthCredential (firebase-auth): a provider and its token.
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String idToken;

    AuthCredential(String provider, String idToken) {
        this.provider = provider;
        this.idToken = idToken;
    }
}
