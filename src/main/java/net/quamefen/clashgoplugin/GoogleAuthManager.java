/*
 * Manages Google sign-in for the player activity and passes the outcome to a Unity object. The
 * constructor connects a Google API client that asks for an ID token and the email address, and
 * then tries a silent sign-in right away. The silent path, and any caller of the public
 * `handleSignInResult`, store the account; once `init` has named a callback object and method,
 * Unity is also sent a message. `getAuthToken` and `getEmail` read the stored account and return
 * empty strings when none is held.
 */
package net.quamefen.clashgoplugin;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.unity3d.player.UnityPlayer;

public class GoogleAuthManager implements GoogleApiClient.OnConnectionFailedListener {
    private static final String CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com";
    /**
     * Names the Unity object and method that receive sign-in results; while either is null,
     * results are stored but Unity is not told.
     */
    private String callbackGameObject;
    private String method;
    /**
     * Holds the account from the last successful sign-in; it is null after a failure, a sign-out,
     * a connection failure or `destroy`.
     */
    private GoogleSignInAccount signInAccount;
    private PlayerActivity context;
    private GoogleApiClient googleApiClient;
    private Intent signInIntent;

    public GoogleAuthManager(PlayerActivity context) {
        this.context = context;
        GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(CLIENT_ID)
                .requestEmail()
                .build();

        googleApiClient = new GoogleApiClient
                .Builder(context)
                .addOnConnectionFailedListener(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        googleApiClient.connect();
        // This runs inside the constructor, before `init` can set the callback names. Its result
        // is therefore stored without being sent to Unity, unless `init` is called before the
        // result arrives asynchronously.
        refreshAuthToken();
    }

    public void init(String callbackGameObject, String method) {
        this.callbackGameObject = callbackGameObject;
        this.method = method;
    }

    public void refreshAuthToken() {
        Log.i("clashgo", "GoogleAuthManager.requestAuthorization");
        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(googleApiClient);
        // A result that is already available is handled at once; otherwise it is delivered later
        // through the callback below.
        if (opr.isDone()) {
            Log.i("clashgo", "GoogleAuthManager.Google silentSignIn done");
            GoogleSignInResult result = opr.get();
            handleSignInResult(result);

        } else {
            Log.i("clashgo", "GoogleAuthManager.silentSignIn no");
            // the silent sign-in result arrives asynchronously
            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(@NonNull GoogleSignInResult result) {
                    handleSignInResult(result);
                }
            });
        }
    }

    public void startSignIn() {
        signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        // The request code identifies this sign-in in the activity's result callback.
        context.startActivityForResult(signInIntent, PlayerActivity.RC_SIGN_IN);
    }

    public void startSignOut() {
        // `await` blocks the calling thread until the sign-out result arrives, and the stored
        // account is cleared only on success.
        Status status = Auth.GoogleSignInApi.signOut(googleApiClient).await();
        if (status.isSuccess()) {
            signInAccount = null;
            Log.d("clashgo", "Google signed out");
        } else {
            Log.e("clashgo", "Can't sign out Google: " + status.getStatusMessage() + " (" + status.getStatusCode() + ")");
        }
    }

    public String getAuthToken() {
        // Joins the account id and the ID token with a comma; for example, id 123 and token abc
        // give "123,abc".
        return (signInAccount != null) ? (signInAccount.getId() + "," + signInAccount.getIdToken()) : "";
    }

    public String getEmail() {
        return (signInAccount != null) ? (signInAccount.getEmail()) : "";
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e("clashgo", "Google auth, connection failed: " + connectionResult.getErrorMessage());
        signInAccount = null;
    }

    public void handleSignInResult(GoogleSignInResult result) {
        // Cleared first, so any non-success result, including a null one, leaves no earlier
        // account behind.
        signInAccount = null;
        String statusMessage = null;
        // `MIN_VALUE` marks "no status"; it never equals the cancel code, so a null result or
        // status reports false for cancellation.
        int statusCode = Integer.MIN_VALUE;
        if (result != null) {
            Status status = result.getStatus();
            if (status != null) {
                statusMessage = status.getStatusMessage();
                statusCode = status.getStatusCode();
            }

            if (result.isSuccess()) {
                signInAccount = result.getSignInAccount();
                Log.i("clashgo", "User with id '" +
                        signInAccount.getId() +"' and mail '" +
                        signInAccount.getEmail() + "' authorized");
            }
            else {
                Log.w("clashgo", "GoogleAuthManager. No auth: " + status + " (" + statusMessage + ") - " + result.getSignInAccount());
            }

        } else {
            Log.w("clashgo", "GoogleAuthManager. Null result");
        }

        // Inform Unity there was a result
        if(callbackGameObject != null && method != null) {
            // The message has the form "cancelled:token"; for example, "true:" for a cancelled
            // sign-in with no account, or "false:123,abc" on success.
            boolean isCancelCode = statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED;
            UnityPlayer.UnitySendMessage(callbackGameObject, method, isCancelCode + ":" + getAuthToken());
        }
    }

    public void destroy() {
        if (signInIntent != null)
            context.stopService(signInIntent);

        googleApiClient.disconnect();
        // With the client nulled, any later sign-in, refresh or sign-out call on this instance
        // fails, so the manager can't be reused after `destroy`.
        googleApiClient = null;
        signInAccount = null;
    }

    @SuppressLint("NewApi")
    private boolean hasGoogleAccount() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS)
                == PackageManager.PERMISSION_GRANTED) {
            AccountManager accMan = AccountManager.get(context);
            final Account[] accounts = accMan.getAccountsByType("com.google");
            return accounts != null && accounts.length > 0;
        } else {
            return true;
        }
    }
}
