// Stand-in for com.google.android.gms.common.ConnectionResult (play-services-basement).
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        // Only SUCCESS and SERVICE_MISSING get names, so other codes print as numbers, unlike the
        // library.
        return "ConnectionResult{statusCode=" + (statusCode == SUCCESS ? "SUCCESS" : statusCode == SERVICE_MISSING ? "SERVICE_MISSING" : String.valueOf(statusCode)) + "}";
    }
}
