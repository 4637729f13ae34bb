// Stand-in for Google sign-in, a service of the Google Play services app that no machine here has.
// getSignInIntent names the sign-in screen, which is not there: whoever plays the user answers it
// with an Intent whose extras carry either the account, EXTRA_ID, EXTRA_ID_TOKEN and EXTRA_EMAIL,
// or EXTRA_STATUS_CODE, e.g. GoogleSignInStatusCodes.SIGN_IN_CANCELLED (the default). The account
// of a successful answer stays signed in, for silentSignIn, until signOut.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_ID_TOKEN = "idToken";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_STATUS_CODE = "statusCode";

    /**
     * The account lives only in this static field for the whole JVM, not in Google Play services'
     * storage on the device, so one test's sign-in stays visible to the next until signOut.
     */
    private static GoogleSignInAccount signedIn;

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent().setClassName("com.google.android.gms", GoogleSignInApi.class.getName());
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        if (!data.hasExtra(EXTRA_ID)) {
            int statusCode = data.getIntExtra(EXTRA_STATUS_CODE, GoogleSignInStatusCodes.SIGN_IN_CANCELLED);
            return new GoogleSignInResult(new Status(statusCode), null);
        }
        signedIn = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
                data.getStringExtra(EXTRA_ID_TOKEN), data.getStringExtra(EXTRA_EMAIL));
        return new GoogleSignInResult(new Status(GoogleSignInStatusCodes.SUCCESS), signedIn);
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        Status status = new Status(signedIn != null ? GoogleSignInStatusCodes.SUCCESS : GoogleSignInStatusCodes.SIGN_IN_REQUIRED);
        return new OptionalPendingResult<>(new GoogleSignInResult(status, signedIn));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        signedIn = null;
        return new PendingResult<>(new Status(GoogleSignInStatusCodes.SUCCESS));
    }
}
