/*
 * Stand-in for Huawei Mobile Services, which no served registry has: only the members the SDK
 * calls. HMS is reported as not available on this host, so the SDK takes its Google path.
 */
package com.huawei.hms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofenceRequest {
    public static final int ENTER_INIT_CONVERSION = 1;

    private final List<Geofence> geofences;

    private GeofenceRequest(List<Geofence> geofences) {
        this.geofences = geofences;
    }

    public List<Geofence> getGeofences() {
        return geofences;
    }

    public static class Builder {
        private final List<Geofence> geofences = new ArrayList<>();

        public Builder setInitConversions(int conversions) {
            return this;
        }

        public Builder createGeofenceList(List<Geofence> list) {
            geofences.addAll(list);
            return this;
        }

        public GeofenceRequest build() {
            return new GeofenceRequest(geofences);
        }
    }
}
