/*
 * Keeps the latest GPS latitude and longitude for clients bound through LocalBinder. onCreate asks
 * for GPS updates every 1000 ms with no minimum distance, onLocationChanged overwrites LAT and
 * LNG, and onDestroy unregisters the listener.
 */
package com.example.insert_sql_location

import android.annotation.SuppressLint
import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.IBinder

import org.json.JSONObject

/**
 * Bound by MainActivity once the location permissions are granted. GPS fixes are written into one
 * live JSONObject, which getLocationData hands out.
 */
class LocationService : Service(), LocationListener {

    inner class LocalBinder : Binder() {
        fun getService(): LocationService = this@LocationService
    }

    private val binder = LocalBinder()
    /**
     * The same instance is returned on every call, so holders see later updates; it has no keys
     * until the first update arrives.
     */
    private val locationData = JSONObject()
    private val locationManager by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }

    @SuppressLint("MissingPermission")
    override fun onCreate() {
        super.onCreate()
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this)
    }

    override fun onBind(intent: Intent?): IBinder = binder

    fun getLocationData(): JSONObject = locationData

    override fun onLocationChanged(location: Location) {
        locationData.put("LAT", location.latitude)
        locationData.put("LNG", location.longitude)
    }

    override fun onDestroy() {
        locationManager.removeUpdates(this)
        super.onDestroy()
    }
}
