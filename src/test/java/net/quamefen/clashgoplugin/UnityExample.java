package net.quamefen.clashgoplugin;

import static com.google.android.gms.auth.api.signin.GoogleSignInApi.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays Unity's part, not a test: calls PlayerActivity as Unity's C# side would and prints what
 * comes back to Unity. The error-report server's URL comes from the property example.errorUrl.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void playUnitysPart() throws Exception {
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        // GPS is enabled, so the only thing still missing when the status is printed is the
        // permission.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        activity.setupStatusAndNavigationBarsSafe(true);
        // Idling lets the posted bar change take effect.
        shadowOf(Looper.getMainLooper()).idle();

        activity.initGoogleAuth("GoogleAuth", "OnSignIn");
        activity.startGoogleAuth();
        // The player signs in on the sign-in screen.
        Intent signInScreen = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(signInScreen, Activity.RESULT_OK, new Intent()
                .putExtra(EXTRA_ID, "1001").putExtra(EXTRA_ID_TOKEN, "id-token-1001").putExtra(EXTRA_EMAIL, "player@example.com"));
        // Prints every message logged for Unity so far, e.g.
        // "GoogleAuth.OnSignIn(false:1001,id-token-1001)".
        for (ShadowLog.LogItem message : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("UnitySendMessage " + message.msg);
        }
        System.out.println("getGoogleAuthToken: " + activity.getGoogleAuthToken());
        System.out.println("getGoogleAuthEmail: " + activity.getGoogleAuthEmail());

        activity.setupErrorReporter(System.getProperty("example.errorUrl"), "portal-1", "player-1001");
        activity.reportError("NullReferenceException: no map tile", "at MapView.Update()");
        // The report goes out on AsyncTask's serial executor: wait until it is through.
        CountDownLatch reportSent = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so this countDown runs
        // only after the report task queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(reportSent::countDown);
        // The result of await is ignored: after 10 s the run goes on regardless.
        reportSent.await(10, TimeUnit.SECONDS);

        // The permission is not granted yet, so this prints DENIED.
        System.out.println("getGpsStatus: " + activity.getGpsStatus());

        activity.setNeedRequestLocation(true);
        activity.startFineLocationService(new LocationCallback() {
            public void onPermissionChanged() {
                System.out.println("onPermissionChanged");
            }

            public void onLocationUpdate(double lat, double lon, double alt, float accuracy, long time, String status) {
                System.out.println("onLocationUpdate " + lat + " " + lon + " " + alt + " " + accuracy + " " + time + " " + status);
            }
        }, "Your position puts you on the map.");
        // The player allows location.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Grants exactly what was requested, then delivers the grant as the player's answer.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        for (double[] fix : new double[][] {{48.8584, 2.2945}, {48.8606, 2.3376}}) {
            // Each fix is made 2 s after the last, as in LocationAwareActivityTest.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(fix[0]);
            location.setLongitude(fix[1]);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(location);
            shadowOf(Looper.getMainLooper()).idle();
        }
        activity.stopFineLocationService();

        activity.googleSignOut();
        // The quotes show that the token is now the empty string.
        System.out.println("after googleSignOut, getGoogleAuthToken: \"" + activity.getGoogleAuthToken() + "\"");
    }
}
