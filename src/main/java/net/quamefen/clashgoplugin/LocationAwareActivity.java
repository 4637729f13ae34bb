/*
 * Activity base that asks for fine-location permission and, once it is granted, streams
 * high-accuracy fused location fixes to a `LocationCallback`. `onCreate` builds the update
 * request, a matching settings check and a Google API client. The client callbacks, the settings
 * check and the activity result keep the shared `locationServiceStatus` string current, and every
 * fix carries that string. `startFineLocationService` either asks for permission, whose answer
 * comes back through EasyPermissions into `onPermissionsGranted` or `onPermissionsDenied`, or goes
 * straight to the settings check that requests updates. `setNeedRequestLocation` arms one
 * permission prompt and one GPS-enable prompt, and each is cleared once used.
 */
package net.quamefen.clashgoplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class LocationAwareActivity extends UnityPlayerActivity implements GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks, EasyPermissions.PermissionCallbacks, LocationListener {

    private final static String LOCATION_PERMISSION = "android.permission.ACCESS_FINE_LOCATION";
    /**
     * Request code passed to EasyPermissions; the permission callbacks below handle every request
     * code alike.
     */
    private static final int RC_LOCATION_PERMISSION_USING_NATIVE_LOCATION_SERVICE = 100;
    /**
     * Stored in preferences under a permission name when that permission is denied, and returned
     * by `getGpsStatus` when permission is missing.
     */
    private static final String DENIED_PREF_VALUE = "DENIED";
    /**
     * Request code for the settings-resolution dialog, matched in `onActivityResult`.
     */
    private static final int REQUEST_CHECK_SETTINGS = 2;
    private static final int LOCATION_REQUEST_INTERVAL_MIN = 1000;
    private static final int LOCATION_REQUEST_INTERVAL = 2000;

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;

    private LocationCallback locationCallback;

    private LocationManager mLocationManager;

    /**
     * Holds one of CONNECTED, SUSPENDED, STARTED, STOPPED or FAILED, and is null until the client
     * first reports. Only STARTED makes the start methods return early.
     */
    private String locationServiceStatus;
    /**
     * These are one-shot flags: each is cleared once its prompt has been handled, so repeated
     * start calls prompt at most once for each `setNeedRequestLocation(true)`.
     */
    private boolean needRequestLocationPermission;
    private boolean needRequestEnableGps;
    private final String tag;

    public LocationAwareActivity(String tag) {
        this.tag = tag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Asks for fixes about every 2000 ms, accepts them as often as every 1000 ms, and uses
        // high accuracy.
        mLocationRequest = new LocationRequest()
                .setInterval(LOCATION_REQUEST_INTERVAL)
                .setFastestInterval(LOCATION_REQUEST_INTERVAL_MIN)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationSettingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest).build();
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // Connecting is asynchronous; `onConnected` or `onConnectionFailed` reports the outcome
        // later through `locationServiceStatus`.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onDestroy() {
        // Releases the updates and the client that onCreate connected.
        stopFineLocationService();
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    public void setNeedRequestLocation(boolean needRequestLocation) {
        Log.i(tag, "setNeedRequestLocationPermission "+needRequestLocation);
        this.needRequestLocationPermission = needRequestLocation;
        this.needRequestEnableGps = needRequestLocation;
    }

    @SuppressLint("MissingPermission")
    public void startFineLocationService(LocationCallback locationCallback, String rationale) {
        // The callback is replaced even when updates are already started, so a new caller takes
        // over the stream of fixes.
        this.locationCallback = locationCallback;
        Log.i(tag, "startFineLocationService "+locationServiceStatus);
        if("STARTED".equals(locationServiceStatus)) {
            return;
        }
        // Without permission nothing starts here; updates begin in `onPermissionsGranted` if the
        // user grants it. If the flag is false, a call without permission does nothing.
        if (!hasLocationPermission()) {
            if (needRequestLocationPermission) {
                requestLocationPermission(this, rationale,
                        RC_LOCATION_PERMISSION_USING_NATIVE_LOCATION_SERVICE);
                needRequestLocationPermission = false;
            }
        } else {
            // Permission is already held, so the callback is notified once, as if a prompt had
            // been answered, and then updates start.
            if (needRequestLocationPermission) {
                firePermissionCallback();
                needRequestLocationPermission = false;
            }
            doStartFineLocationService();
        }
    }

    public void stopFineLocationService() {
        Log.i(tag, "stopFineLocationService "+locationServiceStatus);
        try {
            // Removing updates needs a connected client; the status and callback are reset even
            // when the client is not connected or the call throws.
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            }
        } catch (Exception e) {
            Log.e(tag, "stopFineLocationService error", e);
        }
        this.locationServiceStatus = "STOPPED";
        this.locationCallback = null;
    }

    public String getGpsStatus() {
        // Returns DENIED when permission is missing or a `SecurityException` is thrown, OFF when
        // the GPS provider is disabled, DISABLED when the allowed-providers setting names neither
        // gps nor network, and OK otherwise.
        try {
            if (!hasLocationPermission()) {
                return DENIED_PREF_VALUE;
            } else {
                boolean isGpsProviderEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                if (!isGpsProviderEnabled) {
                    Log.i(tag, "GPS Provider is not enabled. While network provider status: " + mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
                    return "OFF";
                } else {
                    final String locationProviders = Settings.Secure
                            .getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                    final boolean providerAllowed = locationProviders
                            .contains(LocationManager.GPS_PROVIDER) || locationProviders
                            .contains(LocationManager.NETWORK_PROVIDER);
                    if (!providerAllowed) {
                        Log.i(tag, "Provider is now allowed");
                        return "DISABLED";
                    } else {
                        return "OK";
                    }
                }
            }
        } catch (SecurityException e) {
            Log.e(tag, "getGpsStatus", e);
            Log.i(tag, "Permission denied to location manager");
            return "DENIED";
        }
    }

    private boolean hasLocationPermission() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {// no runtime permissions before API 23
            return true;
        } else {
            return EasyPermissions.hasPermissions(this, LOCATION_PERMISSION);
        }
    }

    private void requestLocationPermission(Activity activity, String rationale, int rcId) {
        if (hasLocationPermission()) {
            Log.d(tag, "requestLocationPermission(), has location permission");
            firePermissionCallback();
        } else {
            // Request one permission
            boolean permissionPermanentlyDenied =
                    EasyPermissions.permissionPermanentlyDenied(activity, LOCATION_PERMISSION);
            Log.d(tag, "requestLocationPermission(), permissionPermanentlyDenied: " +
                    permissionPermanentlyDenied);
            // Don't ask again if the denial was already recorded
            if (permissionPermanentlyDenied &&
                    DENIED_PREF_VALUE.equals(getPreferences().getString(LOCATION_PERMISSION, null))) {
                // Reached only when the system reports a permanent denial and
                // `onPermissionsDenied` has already stored DENIED for this permission; the
                // callback is notified instead of asking again.
                firePermissionCallback();
            } else {
                // Covers first requests and permanent denials not yet recorded in preferences; the
                // answer comes back through `onRequestPermissionsResult`.
                EasyPermissions.requestPermissions(activity, rationale, rcId, LOCATION_PERMISSION);
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void doStartFineLocationService() {
        // This repeats the guard in `startFineLocationService` because `onPermissionsGranted`
        // calls this method directly.
        if("STARTED".equals(locationServiceStatus)) {
            return;
        }
        // The settings check runs asynchronously, and updates are requested only in its SUCCESS
        // branch, so the status stays as it was until the result arrives.
        LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, mLocationSettingsRequest).setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {

                try {
                    Status status = locationSettingsResult.getStatus();
                    int statusCode = status.getStatusCode();
                    switch (statusCode) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            Log.i(tag, "All location settings are satisfied.");
                            // `Looper.myLooper()` is the looper of the thread running this result
                            // callback, and fixes are then delivered to `onLocationChanged` on
                            // that looper.
                            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, LocationAwareActivity.this, Looper.myLooper());
                            locationServiceStatus = "STARTED";
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            Log.i(tag, "Location settings are not satisfied. Attempting to upgrade location settings ");
                            try {
                                // The resolution dialog is shown at most once per arming; a later
                                // RESOLUTION_REQUIRED result leaves the status unchanged and
                                // starts nothing.
                                if(needRequestEnableGps) {
                                    needRequestEnableGps = false;
                                    status.startResolutionForResult(LocationAwareActivity.this, REQUEST_CHECK_SETTINGS);
                                }
                            } catch (IntentSender.SendIntentException e) {
                                Log.i(tag, "PendingIntent unable to execute request.");
                                locationServiceStatus = "FAILED";
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            Log.e(tag, "Location settings are inadequate, and cannot be fixed here. Fix in Settings.");
                            locationServiceStatus = "FAILED";
                            break;
                    }
                } catch (SecurityException e) {
                    Log.e(tag, e.getMessage());
                    locationServiceStatus = "FAILED";
                } catch (Exception e) {
                    Log.e(tag, e.getMessage(), e);
                    locationServiceStatus = "FAILED";
                }
            }
        });
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> list) {
        Log.d(tag, "onPermissionsGranted(), perms: " + list);
        if (list.contains(LOCATION_PERMISSION)) {
            // Updates start first and the callback is notified afterwards; the request code is not
            // checked.
            doStartFineLocationService();
            firePermissionCallback();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Log.d(tag, "onPermissionsDenied(), perms: " + perms);
        // Each denied permission is stored as DENIED, which `requestLocationPermission` later
        // reads to avoid asking again.
        final SharedPreferences.Editor editor = getPreferences().edit();
        for (String perm : perms) {
            editor.putString(perm, DENIED_PREF_VALUE);
        }
        // `commit` writes synchronously, so the value is stored before the dialog or the callback
        // below runs.
        editor.commit();

        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // Opens a dialog that leads the user to this app's system settings page, where a
            // permanently denied permission can still be granted.
            new AppSettingsDialog.Builder(this).build().show();
        }
        if (perms.contains(LOCATION_PERMISSION)) {
            firePermissionCallback();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions answers through onPermissionsGranted and onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        // Only logs; updates are not requested here, so a later start call re-runs
                        // the settings check.
                        Log.i(tag, "User agreed to make required location settings changes.");
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.i(tag, "User chose not to make required location settings changes.");
                        // FAILED does not block a later start call; only STARTED does.
                        locationServiceStatus = "FAILED";
                        break;
                }
                break;
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.i(tag, "onConnectionFailed"+connectionResult);
        locationServiceStatus = "FAILED";
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i(tag, "onConnected "+bundle);
        locationServiceStatus = "CONNECTED";
    }


    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(tag, "onConnectionSuspended "+cause);
        // SUSPENDED replaces STARTED, so a later start call will request updates again.
        locationServiceStatus = "SUSPENDED";
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes that arrive after `stopFineLocationService` cleared the callback are dropped, and
        // each delivered fix carries the current status string.
        if(locationCallback != null && location != null) {
            locationCallback.onLocationUpdate(location.getLatitude(),
                    location.getLongitude(), location.getAltitude(),
                    location.getAccuracy(),location.getTime(), this.locationServiceStatus);
        }
    }

    private void firePermissionCallback() {
        if(locationCallback != null) {
            locationCallback.onPermissionChanged();
        }
    }

    private SharedPreferences getPreferences() {
        // A single private preferences file holds the recorded permission denials.
        return getSharedPreferences("Preferences", Context.MODE_PRIVATE);
    }
}
