/*
 * Drives PlayerActivity's GPS tracking under Robolectric, with a shadow LocationManager whose GPS
 * provider starts enabled, shadow permissions and simulated fixes. The shared callback turns every
 * event into a string in the events list, so each test ends by comparing one list. The cases are a
 * granted permission starting updates, GPS switched off offering the settings screen once, a
 * permanent denial being stored and not asked again, stop or destroy removing the location
 * request, and the values of getGpsStatus. Each step that may post work is followed by idling the
 * main looper, so callbacks have run before the asserts.
 */
package net.quamefen.clashgoplugin;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

@RunWith(RobolectricTestRunner.class)
public class LocationAwareActivityTest {
    private static final String FINE = android.Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * Kept so restoreCrashHandler can undo the crash handler that setup installs.
     */
    private final Thread.UncaughtExceptionHandler handlerBefore = Thread.getDefaultUncaughtExceptionHandler();
    private final List<String> events = new ArrayList<>();
    /**
     * Records "permission" for each onPermissionChanged, and each update as its fields joined by
     * commas; for example, fix(1.5, 2.5) becomes "1.5,2.5,5.0,3.0,1000,STARTED".
     */
    private final LocationCallback callback = new LocationCallback() {
        public void onPermissionChanged() {
            events.add("permission");
        }

        public void onLocationUpdate(double lat, double lon, double alt, float accuracy, long time, String status) {
            events.add(lat + "," + lon + "," + alt + "," + accuracy + "," + time + "," + status);
        }
    };
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;
    private LocationManager locationManager;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        activity = controller.get();
        locationManager = activity.getSystemService(LocationManager.class);
        // Tests start with a working provider; the GPS-off cases disable it themselves.
        shadowOf(locationManager).setProviderEnabled(GPS_PROVIDER, true);
    }

    @After
    public void restoreCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(handlerBefore);
    }

    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(FINE);
    }

    /**
     * Answers the activity's last permission request, which must ask for fine location alone. For
     * a grant, the shadow permission is granted before the result is delivered, so a later check
     * of the permission agrees with the result.
     */
    private void answerPermissionRequest(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {FINE}, request.requestedPermissions);
        if (result == PERMISSION_GRANTED) {
            grant();
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location(GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(5);
        location.setAccuracy(3);
        // 1000 comes back as the fifth field of each event; altitude 5 and accuracy 3 give
        // "5.0,3.0".
        location.setTime(1000);
        // Fixes closer than the request's interval are dropped.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // The fix's elapsed time comes from the clock after the advance, so each fix is 2 s newer
        // than the one before.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startTracking() {
        activity.setNeedRequestLocation(true);
        // With the flag set above, this is the call that may prompt; idling afterwards records
        // whatever it posted.
        activity.startFineLocationService(callback, "to find you on the map");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantedPermissionStartsUpdates() {
        startTracking();
        answerPermissionRequest(PERMISSION_GRANTED);
        fix(1.5, 2.5);
        fix(3.5, 4.5);
        // "permission" comes first, then one STARTED event for each fix, in order.
        assertEquals(List.of("permission", "1.5,2.5,5.0,3.0,1000,STARTED", "3.5,4.5,5.0,3.0,1000,STARTED"), events);
    }

    @Test
    public void gpsOffOffersTheSettingsScreenOnceAndACancelFails() {
        grant();
        shadowOf(locationManager).setProviderEnabled(GPS_PROVIDER, false);
        startTracking();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, screen.intent.getAction());
        // Request code 2 is the location settings screen; the sign-in screen in PlayerActivityTest
        // uses 3.
        assertEquals(2, screen.requestCode);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        // A second start after the cancel must not offer the screen again.
        activity.startFineLocationService(callback, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The empty Location gives all-zero fields, and the status after a cancelled settings
        // screen is FAILED.
        activity.onLocationChanged(new Location(GPS_PROVIDER));
        assertEquals(List.of("permission", "0.0,0.0,0.0,0.0,0,FAILED"), events);
    }

    @Test
    public void permanentDenialIsStoredOpensAppSettingsAndIsNotAskedAgain() {
        startTracking();
        // Kept so the second start can be shown to make no new request: the last request stays the
        // same object.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        answerPermissionRequest(PERMISSION_DENIED);
        // The denial is stored under the permission's name in the "Preferences" file.
        assertEquals("DENIED", activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE).getString(FINE, null));
        assertEquals(List.of("permission"), events);
        assertEquals(AppSettingsDialogHolderActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        startTracking();
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        // Not asking again still reports a permission change to the callback.
        assertEquals(List.of("permission", "permission"), events);
    }

    @Test
    public void stopOrDestroyEndsUpdatesAndALaterStartBringsThemBack() {
        grant();
        startTracking();
        fix(1, 1);
        activity.stopFineLocationService();
        // Stopping removes the GPS request, so the fix at 2, 2 yields no event.
        assertTrue(shadowOf(locationManager).getLocationRequests(GPS_PROVIDER).isEmpty());
        fix(2, 2);
        // A restart without setting the flag again resumes updates, because the permission is
        // already granted.
        activity.startFineLocationService(callback, "");
        shadowOf(Looper.getMainLooper()).idle();
        fix(3, 3);
        assertEquals(List.of("permission", "1.0,1.0,5.0,3.0,1000,STARTED", "3.0,3.0,5.0,3.0,1000,STARTED"), events);
        controller.destroy();
        assertTrue(shadowOf(locationManager).getLocationRequests(GPS_PROVIDER).isEmpty());
    }

    @Test
    public void gpsStatusTellsWhatStopsLocation() {
        // The checks run in order: no permission gives DENIED, then a disabled provider gives OFF,
        // then OK. Setting LOCATION_PROVIDERS_ALLOWED to "passive", which leaves out gps, gives
        // DISABLED even though the provider is enabled.
        assertEquals("DENIED", activity.getGpsStatus());
        grant();
        shadowOf(locationManager).setProviderEnabled(GPS_PROVIDER, false);
        assertEquals("OFF", activity.getGpsStatus());
        shadowOf(locationManager).setProviderEnabled(GPS_PROVIDER, true);
        assertEquals("OK", activity.getGpsStatus());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "passive");
        assertEquals("DISABLED", activity.getGpsStatus());
    }
}
