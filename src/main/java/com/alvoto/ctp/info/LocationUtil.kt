/*
 * Builds a "longitude,latitude" string for the device, or an empty string when permission, an
 * enabled provider or any fix is missing. getLocationInfo checks permission, picks a provider with
 * getEnabledProvider, and starts from the cached fix returned by getLastKnownLocation. It then
 * listens for fresh fixes on a short-lived looper thread, keeping the newest. The calling thread
 * sleeps for two seconds during that wait, so each call blocks its caller at least that long.
 */
package com.alvoto.ctp.info

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

object LocationUtil {
    fun getLocationInfo(context : Context) : String{
        // Below API 23 there are no runtime permissions, so the check is skipped there; otherwise
        // either fine or coarse permission is enough to continue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            LogUtil.log("LocationUtil", "Can not get location,does not have required permission.")
            return ""
        }
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        if (locationManager != null) {
            // Returns network first, then GPS, then passive; null when none of these is enabled.
            val provider = getEnabledProvider(locationManager)
            LogUtil.log("LocationUtil", "Get the enable provider:${provider}")
            if (provider == null || provider.isEmpty()) {
                LogUtil.log("LocationUtil", "Can not get location causes :No provider enabled.")
                return ""
            }
            // This is the starting result: if no update arrives during the wait, this cached fix
            // (possibly null) is what gets formatted.
            var lastKnownLocation = getLastKnownLocation(context)
            LogUtil.log(
                "LocationUtil",
                "getLastKnownLocation:${lastKnownLocation}"
            )
            val locationListener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    LogUtil.log("LocationUtil", "onLocationChanged->${location}")
                    // Runs on the looper thread; each update overwrites the previous one, so the
                    // last fix in the window wins.
                    lastKnownLocation = location
                }
            }
            // Location updates are received on a separate looper thread for about two seconds
            var looper : Looper? = null
            var thread = Thread(object : Runnable {
                override fun run() {
                    if (Looper.myLooper() == null) {
                        Looper.prepare()
                    }
                    // Kept so the caller can end this thread's loop after the listening window.
                    looper = Looper.myLooper()
                    try {
                        // Requests updates at most every 1000 ms with no minimum distance,
                        // delivered on this thread's looper; if the request throws, the trace is
                        // printed and the loop still starts.
                        locationManager.requestLocationUpdates(
                            provider,
                            1000,
                            0f,
                            locationListener,
                            Looper.myLooper()
                        )
                    } catch (e : Exception) {
                        e.printStackTrace()
                    }
                    // Blocks this thread dispatching listener callbacks until quit() is called on
                    // its looper.
                    Looper.loop()
                }
            })
            thread.start()
            try {
                // Listening window: at the 1000 ms interval this allows about two updates.
                Thread.sleep(2000L)
            } catch (e : Exception) {
                e.printStackTrace()
                Thread.interrupted()
            }
            // Updates are unregistered before the looper is stopped, so no further fixes are sent
            // to the listener.
            locationManager.removeUpdates(locationListener)
            // Ending the loop lets the worker thread's run() return.
            looper?.quit()
            if (lastKnownLocation != null) {
                // Three decimals, e.g. 121.47368 -> "121.474"; values between -1 and 1 lose the
                // leading zero, e.g. 0.5 -> ".500". Output is "longitude,latitude", with a dot as
                // the decimal separator whatever the device locale.
                val decimalFormat = DecimalFormat("#.000", DecimalFormatSymbols(Locale.US))
                val longitude = lastKnownLocation?.longitude
                return "${decimalFormat.format(longitude)},${decimalFormat.format(lastKnownLocation?.latitude)}"
            }
        }
        return ""
    }
    private fun getEnabledProvider(locationManager : LocationManager) : String? {
        // Passing true limits the list to enabled providers, so only those are candidates below.
        val list = locationManager.getProviders(true)
        if (list?.contains(LocationManager.NETWORK_PROVIDER) == true) {
            return LocationManager.NETWORK_PROVIDER
        } else if (list?.contains(LocationManager.GPS_PROVIDER) == true) {
            return LocationManager.GPS_PROVIDER
        } else if (list?.contains(LocationManager.PASSIVE_PROVIDER) == true) {
            return LocationManager.PASSIVE_PROVIDER
        }
        return null
    }
    /**
     * Suppression relies on the only caller, getLocationInfo, having checked location permission
     * first.
     */
    @SuppressLint("MissingPermission")
    private fun getLastKnownLocation(mContext : Context) : Location? {
        val locationManager = mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        var location : Location? = null
        if (locationManager != null) {
            // Same priority as getEnabledProvider; each later provider is tried only while no
            // cached fix has been found.
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                location =
                    locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            }
            if (location == null) {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    location =
                        locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                }
                if (location == null) {
                    if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                        location =
                            locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
                    }
                }
            }
        }
        return location
    }
}
