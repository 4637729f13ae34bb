/*
 * Receives location fixes with their status string, and notices of permission changes.
 */
package net.quamefen.clashgoplugin;

public interface LocationCallback {
    void onPermissionChanged();
    void onLocationUpdate(double latitude, double longitude, double altitude, float accuracy, long timestamp, String status);
}
