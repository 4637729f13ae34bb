// Stand-in for Google Play services' sign-in status codes, with their documented values.
package com.google.android.gms.auth.api.signin;

/**
 * Only three codes; Google Play services defines more.
 */
public final class GoogleSignInStatusCodes {
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int SIGN_IN_CANCELLED = 12501;
}
