package com.dorbevex.android.internal.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.TimeUtils;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Allow to obtain the current location.
 */
public class FaLocationManager {

    /**
     * Class to get informed when the last location is retrieved
     */
    public interface LastKnownLocationListener {
        /**
         * Method called when the last location is retrieved
         *
         * @param location
         *         The last known location or null
         */
        void onLocation(Location location);
    }

    /**
     * Class to handle location setting
     */
    static final class Preferences {
        private static final String PREFS_NAME = "norlenor.preferences.falocationmanager";
        private final SharedPreferences preferences;

        Preferences(final Context context) {
            this.preferences = getPreferences(context);
        }

        SharedPreferences getPreferences(final Context ctx) {
            return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }

        boolean saveLocation(final Location location) {
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putString("provider", location.getProvider());
            // SharedPreferences has no double type, so latitude and longitude are stored as their
            // raw long bits, which keeps the values exact.
            editor.putLong("latitude", Double.doubleToRawLongBits(location.getLatitude()));
            editor.putLong("longitude", Double.doubleToRawLongBits(location.getLongitude()));
            editor.putLong("time", location.getTime());
            // commit writes synchronously and returns whether the write succeeded; that result is
            // returned to the caller.
            return editor.commit();
        }

        Location getLocation() {
            String providerName = preferences.getString("provider", null);
            // The 0.0 defaults apply only when nothing was ever stored.
            double latitude = Double.longBitsToDouble(preferences.getLong("latitude", Double.doubleToLongBits(0D)));
            double longitude = Double.longBitsToDouble(preferences.getLong("longitude", Double.doubleToLongBits(0D)));
            long timeMillis = preferences.getLong("time", 0L);

            Location location = null;
            // The provider name marks that a location was saved. Without it null is returned, so
            // the 0.0 and 0 defaults never become a location.
            if (providerName != null) {
                location = new Location(providerName);
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                location.setTime(timeMillis);
            }
            return location;
        }
    }

    /**
     * One hour in milliseconds: 1 * 60 * 60 s = 3,600 s = 3,600,000 ms.
     */
    static final long MINIMUM_TIME = TimeUnit.SECONDS.toMillis(1L * 60L * 60L);
    /**
     * In metres, compared with Location.distanceTo.
     */
    private static final float MINIMUM_DISTANCE = 100.0F;

    private static final Ln logger = new Ln(FaLocationManager.class);

    private final Context mContext;
    private final FusedLocationProviderClient mGmsFusedLocationProviderClient;
    private final com.huawei.hms.location.FusedLocationProviderClient mHmsFusedLocationProviderClient;
    private final LocationManager mLocationManager;
    private final Preferences mPreferences;
    private Location mLastLocation;

    /**
     * Instantiate a new Location Manager with stored location.
     *
     * @param context
     *         Current context
     */
    public FaLocationManager(Context context) {
        this(context, new Preferences(context));


    }

    FaLocationManager(Context context, Preferences preferences) {
        mContext = context;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mPreferences = preferences;
        // Loaded once here and used as the fallback when no fresh system location is found.
        mLastLocation = mPreferences.getLocation();
        mGmsFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
        // May be null; the HMS path is taken only when it is not.
        mHmsFusedLocationProviderClient = Configuration.getHmsFusedLocationProviderClient();
    }

    /**
     * Get the last known current Location (given by Fused Location Provider from Google Mobile Service
     * if available on the device, Fused Location Provider from Huawei Mobile Services if available
     * on the device or from any location provider if neither Google Mobile Service nor Huawei Mobile
     * Services are available on the device
     * or stored location if the former system location is too old or null)
     *
     * @param lastKnownLocationListener
     *         Listener to inform when the last known location is retrieved and set
     */
    public void getLastKnownLocationAsynchronously(final LastKnownLocationListener lastKnownLocationListener) {

        // Either permission is enough. With neither, the listener is never called, not even with
        // the stored location.
        if (isPermissionGranted(mContext, Manifest.permission.ACCESS_FINE_LOCATION) || isPermissionGranted(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if (Configuration.isGooglePlayServicesAvailable()) {
                retrieveLocationFromGms(new LastKnownLocationListener() {
                    @Override
                    public void onLocation(Location location) {
                        lastKnownLocationListener.onLocation(location == null ? mLastLocation : location);
                        // if there is no last location from GMS, the stored location is used.
                    }
                });
            } else if(mHmsFusedLocationProviderClient != null) {
                retrieveLocationFromHms(new LastKnownLocationListener() {
                    @Override
                    public void onLocation(Location location) {
                        lastKnownLocationListener.onLocation(location == null ? mLastLocation : location);
                        // if there is no last location from HMS, the stored location is used.
                    }
                });
            } else {
                Location locationFromAnyProvider = getLocationFromAnyProvider();
                lastKnownLocationListener.onLocation(locationFromAnyProvider == null ? mLastLocation : locationFromAnyProvider);
                // if there is no last location from the location providers, the stored location is used.
            }
        } else {
            logger.d("Unable to retrieve last known location : neither ACCESS_FINE_LOCATION nor ACCESS_COARSE_LOCATION permission is granted");
        }
    }

    /**
     * Get the last known current Location (given by Fused Location Provider from Google Mobile Service
     * if available on the device, Fused Location Provider from Huawei Mobile Services if available
     * on the device or from any location provider if neither Google Mobile Service nor Huawei Mobile
     * Services are available on the device
     * or stored location if the former system location is too old or null)
     *
     * @return The last known current Location or stored location if the former system location is null
     */
    public Location getLastKnownLocationSynchronously() {
        Location lastLocation = null;
        if (isPermissionGranted(mContext, Manifest.permission.ACCESS_FINE_LOCATION) || isPermissionGranted(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if (Configuration.isGooglePlayServicesAvailable()) {
                lastLocation = retrieveLocationFromGmsSynchronously();
            } else if (this.mHmsFusedLocationProviderClient != null) {
                lastLocation = retrieveLocationFromHmsSynchronously();
            } else {
                lastLocation = getLocationFromAnyProvider();
            }
            // Same fallback to the stored location. Without either permission this method returns
            // null instead of the stored location.
            if (lastLocation == null) lastLocation = this.mLastLocation;
        } else {
            logger.d("Unable to retrieve last known location : neither ACCESS_FINE_LOCATION nor ACCESS_COARSE_LOCATION permission is granted");
        }
        return lastLocation;
    }

    Location getLocationFromAnyProvider() {
        Location location = null;
        // Search for a location from any provider (GPS or network) or use null if none.
        if (isPermissionGranted(mContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
            location = this.mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (location == null && (isPermissionGranted(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                || isPermissionGranted(mContext, Manifest.permission.ACCESS_COARSE_LOCATION))) {
            location = this.mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        /**
         * Check if the location given by providers is at least 2 hours old
         * If yes, the location is too old and won't be used
         */
        if (location != null && !isTimeLocationValid(location)) {
            location = null;
        }
        return location;
    }

    private Location retrieveLocationFromGmsSynchronously() {
        // One-element array so the anonymous listener can hand its result back to this method.
        final Location[] res = {null};
        // We are synchronous, so we need to block
        final CountDownLatch countDownLatch = new CountDownLatch(1);

        retrieveLocationFromGms(new LastKnownLocationListener() {
            @Override
            public void onLocation(final Location location) {
                res[0] = location;
                countDownLatch.countDown();
            }
        });

        try {
            // Waits without a timeout until the success or failure listener counts down. An
            // interrupt yields null.
            countDownLatch.await();
        } catch (InterruptedException e) {
            logger.e(e.toString());
            // In case of error, we return null
            res[0] = null;
        }
        return res[0];
    }

    private Location retrieveLocationFromHmsSynchronously() {
        final Location[] res = {null};
        // We are synchronous, so we need to block
        final CountDownLatch countDownLatch = new CountDownLatch(1);

        retrieveLocationFromHms(new LastKnownLocationListener() {
            @Override
            public void onLocation(final Location location) {
                res[0] = location;
                countDownLatch.countDown();
            }
        });

        try {
            // Waits without a timeout until the success or failure listener counts down. An
            // interrupt yields null.
            countDownLatch.await();
        } catch (InterruptedException e) {
            logger.e(e.toString());
            // In case of error, we return null
            res[0] = null;
        }
        return res[0];
    }

    @SuppressLint("MissingPermission")
    private void retrieveLocationFromGms(final LastKnownLocationListener lastKnownLocationListener) {
        mGmsFusedLocationProviderClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        logger.d("Last known location from Google Play Services : " + (location != null ? location.toString() : null));

                        // A location older than 2 hours is treated like no location, so callers
                        // fall back to the stored one.
                        if (location == null || !isTimeLocationValid(location)) {
                            location = null;
                        }
                        lastKnownLocationListener.onLocation(location);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        logger.e("Unable to retrieve last known location from Google Play Services : " +
                                e.getMessage());
                        // A failure is reported as null, so the caller also falls back to the
                        // stored location.
                        lastKnownLocationListener.onLocation(null);
                    }
                });
    }

    @SuppressLint("MissingPermission")
    private void retrieveLocationFromHms(final LastKnownLocationListener lastKnownLocationListener) {
        mHmsFusedLocationProviderClient.getLastLocation()
                .addOnSuccessListener(new com.huawei.hmf.tasks.OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        logger.d("Last known location from Huawei Mobile Services : " + (location != null ? location.toString() : null));

                        // A location older than 2 hours is treated like no location, so callers
                        // fall back to the stored one.
                        if (location == null || !isTimeLocationValid(location)) {
                            location = null;
                        }
                        lastKnownLocationListener.onLocation(location);
                    }
                })
                .addOnFailureListener(new com.huawei.hmf.tasks.OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        logger.e("Unable to retrieve last known location from Huawei Mobile Services : " +
                                e.getMessage());
                        // A failure is reported as null, so the caller also falls back to the
                        // stored location.
                        lastKnownLocationListener.onLocation(null);
                    }
                });
    }

    void setLastLocation(Location lastLocation) {
        this.mLastLocation = lastLocation;
    }

    Location getLastLocation() {
        return mLastLocation;
    }

    /**
     * Check if location is valid from NorleNor conditions
     *
     * @param currentLocation
     *         Current location
     *
     * @return False if the current location is too close from the last location
     */
    public boolean isLocationValidFromNorleNorConditions(final Location currentLocation) {
        // A location is valid when there is no previous one, when it is at least 100 m away, or
        // when it is at least 1 hour later. For example, 50 m away and 61 minutes later is valid.
        // A timestamp earlier than the last one never passes on time.
        boolean isValid = (mLastLocation == null
                || (mLastLocation.distanceTo(currentLocation) >= MINIMUM_DISTANCE)
                || (currentLocation.getTime() - mLastLocation.getTime() >= MINIMUM_TIME));
        
        if (!isValid) {
            // Reached only when mLastLocation is non-null, since isValid is always true otherwise.
            logger.d("The following location (" + currentLocation.getLatitude() + "," + currentLocation.getLongitude() + ") is not valid - " 
            		       + "Too close from last location (Time interval: " + TimeUnit.MILLISECONDS.toSeconds(currentLocation.getTime() - mLastLocation.getTime()) + " s / "  
            		       + "Distance interval: " + mLastLocation.distanceTo(currentLocation) + " m)");
        }
        return isValid;
    }

    /**
     * Check if location time is valid
     *
     * @param location
     *         Location to get the time
     *
     * @return True if the location dates less than 2 hours, false otherwise
     */
    boolean isTimeLocationValid(final Location location) {
        long timeValid = TimeUnit.HOURS.toMillis(2L);
        // 2 hours = 7,200,000 ms. A location exactly 2 hours old is invalid. A timestamp in the
        // future gives a negative difference and counts as valid.
        boolean isValid = TimeUtils.getCurrentTimeMillis() - location.getTime() < timeValid;
        if (!isValid) {
            logger.d("Location is not recent, NorleNor SDK won't process it.");
        }
        return isValid;
    }

    static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public Preferences getPreferences() {
        return this.mPreferences;
    }

    public Location createLocation(double latitude, double longitude) {
        // Stamped with the current time, so it passes isTimeLocationValid for the next 2 hours.
        Location location = new Location("NorleNor");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(TimeUtils.getCurrentTimeMillis());
        return location;
    }

    /**
     * save location.
     * @param location
     *        provided location.
     * @return a boolean {@code true} if success.
     */
    public boolean saveLocation(final Location location) {
        // The in-memory value is replaced even if the commit fails. location must not be null,
        // because Preferences.saveLocation reads its provider.
        this.mLastLocation = location;
        return mPreferences.saveLocation(this.mLastLocation);
    }

}
