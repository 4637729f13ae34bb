// Stand-in for Google Play services' connection failure, which the stand-in client never reports.
package com.google.android.gms.common;

public final class ConnectionResult {
    private final String errorMessage;

    /**
     * Built from a message, where Google Play services builds it from an int error code.
     */
    public ConnectionResult(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
