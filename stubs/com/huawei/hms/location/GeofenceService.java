/*
 * Stand-in for Huawei Mobile Services, which no served registry has: only the members the SDK
 * calls. HMS is reported as not available on this host, so the SDK takes its Google path.
 */
package com.huawei.hms.location;

import android.app.PendingIntent;

import com.huawei.hmf.tasks.Task;

import java.util.List;

public interface GeofenceService {
    Task<Void> createGeofenceList(GeofenceRequest request, PendingIntent pendingIntent);

    Task<Void> deleteGeofenceList(List<String> geofenceIds);
}
