/*
 * Holds one circular area read from JSON and turns it into a geofence request for either the
 * Google Play services location API or the Huawei HMS location API. parse reads all five keys as
 * required values, so a missing or mistyped key throws JSONException, and parseList lets that
 * exception end the whole list instead of skipping the element. Both geofence builders share the
 * same guards: a null area id, a false monitoring flag, or a transition other than "EnterArea" or
 * "ExitArea" (matched ignoring case) logs an error and yields null. The database id is not filled
 * by parsing and stays 0 until setDatabaseId is called.
 */
package com.dorbevex.android.internal.object.campaigns.trigger;

import android.location.Location;

import com.dorbevex.android.internal.utils.Ln;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignGeofencingArea {

    private static final Ln logger = new Ln(CampaignGeofencingArea.class);

    private static final String KEY_AREA_ID = "area_id";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_RADIUS = "radius";
    private static final String KEY_MONITORED = "should_be_monitored";


    /**
     * Storage row id, set only through setDatabaseId; parse leaves it at the default 0.
     */
    private long databaseId;
    private String areaId;
    private double latitude;
    private double longitude;
    /**
     * Whole-number radius taken from the "radius" key and passed unchanged as the circle radius to
     * both geofence builders.
     */
    private int radius;
    private boolean monitored;

    /**
     * Maps the transition name to a single GMS transition type and uses the area id as the request
     * id, so two areas with the same id produce requests with the same id. The geofence is built
     * to never expire. Example: "enterarea" on a monitored area with id "a1" gives an enter-only
     * geofence with request id "a1"; "Dwell" gives null.
     */
    public Geofence createGmsGeofence(String transition) {
        if (areaId == null) {
            logger.e("Unable to create GMS geofence" + " : areaId is null");
            return null;
        } else if (!monitored) {
            logger.e("Unable to create GMS geofence with areaId " + areaId + " : monitoring flag is false");
            return null;
        }        

        int transitionConversion;

        if ("EnterArea".equalsIgnoreCase(transition)) {
            transitionConversion = Geofence.GEOFENCE_TRANSITION_ENTER;
        } else if ("ExitArea".equalsIgnoreCase(transition)) {
            transitionConversion = Geofence.GEOFENCE_TRANSITION_EXIT;
        } else {
            logger.e("Unable to create GMS geofence with areaId " + areaId + " : transition is \"" + transition + "\"");
            return null;
        }

        return new Geofence.Builder()
                .setRequestId(areaId)
                .setTransitionTypes(transitionConversion)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    /**
     * HMS counterpart of createGmsGeofence with the same null guards and transition names, mapped
     * to HMS conversion constants; the area id becomes the unique id.
     */
    public com.huawei.hms.location.Geofence createHmsGeofence(String transition) {
        if (areaId == null) {
            logger.e("Unable to create HMS geofence" + " : areaId is null");
            return null;
        } else if (!monitored) {
            logger.e("Unable to create HMS geofence with areaId " + areaId + " : monitoring flag is false");
            return null;
        }

        int conversion;

        if ("EnterArea".equalsIgnoreCase(transition)) {
            conversion = com.huawei.hms.location.Geofence.ENTER_GEOFENCE_CONVERSION;
        } else if ("ExitArea".equalsIgnoreCase(transition)) {
            conversion = com.huawei.hms.location.Geofence.EXIT_GEOFENCE_CONVERSION;
        } else {
            logger.e("Unable to create HMS geofence with areaId " + areaId + " : conversion is \"" + transition + "\"");
            return null;
        }

        return new com.huawei.hms.location.Geofence.Builder()
                .setUniqueId(areaId)
                .setConversions(conversion)
                .setRoundArea(latitude, longitude, radius)
                .setValidContinueTime(-1L)
                .build();
    }

    /**
     * Only latitude and longitude are set on the returned Location, under a fixed provider name;
     * radius, accuracy and time are left unset.
     */
    public Location getLocation() {
        Location location = new Location("CampaignGeofencingArea");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * Parses the elements in order; the first one that fails throws, and the areas parsed before
     * it are discarded with the list.
     */
    public static List<CampaignGeofencingArea> parseList(JSONArray jsonArray) throws JSONException {
        final List<CampaignGeofencingArea> list = new ArrayList<CampaignGeofencingArea>();

        for(int i=0 ; i < jsonArray.length() ; ++i) {
            list.add(parse(jsonArray.getJSONObject(i)));
        }

        return list;
    }

    /**
     * Every key is read with a required getter, so the monitoring flag must be present even for
     * areas that will never become geofences.
     */
    public static CampaignGeofencingArea parse(JSONObject jsonObject) throws JSONException {

        CampaignGeofencingArea campaignGeofencingArea = new CampaignGeofencingArea();

        campaignGeofencingArea.setAreaId(jsonObject.getString(KEY_AREA_ID));
        campaignGeofencingArea.setLatitude(jsonObject.getDouble(KEY_LATITUDE));
        campaignGeofencingArea.setLongitude(jsonObject.getDouble(KEY_LONGITUDE));
        campaignGeofencingArea.setRadius(jsonObject.getInt(KEY_RADIUS));
        campaignGeofencingArea.setMonitored(jsonObject.getBoolean(KEY_MONITORED));
        return campaignGeofencingArea;
    }


    public long getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    public String getAreaId() {
        return areaId;
    }

    public void setAreaId(String areaId) {
        this.areaId = areaId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setMonitored(boolean monitored) {
        this.monitored = monitored;
    }

    public boolean shouldBeMonitored() {
        return monitored;
    }

}
