/*
 * Ties one activity's location updates to the analytics SDK. startLocation either requests
 * permission and returns, or registers the listener with the best provider the grants allow. The
 * activity must forward its permission result to onLocationRequestPermissionsResult so that a
 * grant restarts the updates, and it calls stopLocation to unregister. Both calls use the same
 * listener object, which is how removeUpdates finds the registration.
 */
package com.mivario.acceleraqa

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.norlenor.NorleNor

/**
 * The device's location while the screen is visible: fixes go to the analytics SDK, which keeps
 * those far or long enough from the last one. Without the permission, it is asked for first.
 */
class Location(private val activity: MainActivity) {
    private val locationManager = activity.getSystemService(LocationManager::class.java)
    private val listener = LocationListener { NorleNor.logLocation(it) }

    private val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * Either permission is enough; coarse alone lets the updates start.
     */
    private fun isGranted() = permissions.any { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }

    /**
     * The lint check is silenced because the grant is checked at runtime just below, before
     * requesting updates.
     */
    @SuppressLint("MissingPermission")
    fun startLocation() {
        if (!isGranted()) {
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE)
            return
        }
        // Fine location selects GPS; coarse only falls back to the network provider, which coarse
        // permission covers.
        val provider = if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager.GPS_PROVIDER
        } else {
            LocationManager.NETWORK_PROVIDER
        }
        // Asks the system for updates at most every 60 000 ms and after 100 m of movement; each
        // fix goes straight to the SDK.
        locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, listener)
    }

    fun stopLocation() {
        locationManager.removeUpdates(listener)
    }

    fun onLocationRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // A single grant is enough to start; if both are denied, location stays off and the
        // permission is not asked for again here.
        if (requestCode == REQUEST_CODE && grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
            startLocation()
        }
    }

    private companion object {
        /**
         * Matches the permission result back to this request; it must not clash with other request
         * codes the activity uses.
         */
        const val REQUEST_CODE = 4301
        const val MIN_TIME_MS = 60_000L
        const val MIN_DISTANCE_M = 100f
    }
}
