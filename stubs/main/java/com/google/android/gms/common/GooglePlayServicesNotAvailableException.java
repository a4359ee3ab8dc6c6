// Stand-in for com.google.android.gms.common.GooglePlayServicesNotAvailableException (play-services-basement).
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
