// Stand-in for com.google.firebase.FirebaseApp (firebase-common): the default app of this
// process, holding the application context the other Firebase stand-ins keep their state under.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp sDefault;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /** Returns the default app, made anew for a new application. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sDefault == null || sDefault.context != app) {
            sDefault = new FirebaseApp(app);
        }
        return sDefault;
    }

    public static synchronized FirebaseApp getInstance() {
        if (sDefault == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return sDefault;
    }

    public Context getApplicationContext() {
        return context;
    }
}
