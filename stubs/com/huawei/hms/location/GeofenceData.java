/*
 * Stand-in for Huawei Mobile Services, which no served registry has: only the members the SDK
 * calls. HMS is reported as not available on this host, so the SDK takes its Google path.
 */
package com.huawei.hms.location;

import android.content.Intent;

import java.util.List;

public class GeofenceData {
    private GeofenceData() {
    }

    /**
     * HMS sends no geofence events here.
     */
    public static GeofenceData getDataFromIntent(Intent intent) {
        return null;
    }

    public boolean isFailure() {
        return true;
    }

    public int getConversion() {
        return 0;
    }

    public List<Geofence> getConvertingGeofenceList() {
        return java.util.Collections.emptyList();
    }

    public int getErrorCode() {
        return 0;
    }
}
