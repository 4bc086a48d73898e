/*
 * Shows a compass and the phone's position. Sensors and location updates start in onResume and
 * stop in onPause. Each sensor event stores the latest gravity or magnetic vector. Once both
 * exist, the rotation matrix gives the azimuth, which becomes 0..360°, a direction word and a
 * rotation of the dial. Location comes from every enabled provider's last fix and then from
 * updates every second or every metre.
 */
package com.sr.cejuyiczclds.activity

import android.annotation.SuppressLint
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.elmemex.base_library.baseclass.BaseActivity
import com.sr.cejuyiczclds.R
import com.sr.cejuyiczclds.custom.listen

/**
 * Heading from the accelerometer and the magnetic sensor, on a dial that turns, and the
 * phone's position when one is known (the Tools tile asks for location first).
 */
class CompassActivity : BaseActivity(), SensorEventListener, LocationListener {
    private val sensorManager by lazy { getSystemService(SENSOR_SERVICE) as SensorManager }
    private val locationManager by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }
    /**
     * Null until the first event of each sensor arrives.
     */
    private var gravity: FloatArray? = null
    private var geomagnetic: FloatArray? = null

    override fun getLayoutId() = R.layout.activity_compass

    override fun initView() {
        setContentText("指南针")
    }

    override fun initListener() {
    }

    /**
     * The permission is not checked here; a SecurityException is caught below instead.
     */
    @SuppressLint("MissingPermission")
    override fun onResume() {
        super.onResume()
        sensorManager.listen(this, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)
        try {
            for (provider in locationManager.getProviders(true)) {
                // Each provider's last fix is shown at once, and a later provider's fix overwrites
                // an earlier one.
                locationManager.getLastKnownLocation(provider)?.let { onLocationChanged(it) }
                locationManager.requestLocationUpdates(provider, 1000L, 1f, this)
            }
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }

    override fun onPause() {
        sensorManager.unregisterListener(this)
        locationManager.removeUpdates(this)
        super.onPause()
    }

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            // Cloned because Android may reuse a SensorEvent's values array for later events.
            Sensor.TYPE_ACCELEROMETER -> gravity = event.values.clone()
            Sensor.TYPE_MAGNETIC_FIELD -> geomagnetic = event.values.clone()
        }
        val rotation = FloatArray(9)
        // Returns until both vectors exist. getRotationMatrix returns false when the readings
        // cannot give an orientation, as in free fall.
        if (!SensorManager.getRotationMatrix(rotation, null, gravity ?: return, geomagnetic ?: return)) return
        val orientation = SensorManager.getOrientation(rotation, FloatArray(3))
        // The azimuth comes in radians from -π to π. -90° becomes (-90 + 360) % 360 = 270, shown
        // as "270° 西".
        val degree = (Math.toDegrees(orientation[0].toDouble()).toFloat() + 360) % 360
        findViewById<TextView>(R.id.heading).text = "${degree.toInt()}° ${direction(degree)}"
        // Negated so the dial turns against the phone and its north mark keeps pointing north.
        findViewById<View>(R.id.compassDial).rotation = -degree
    }

    override fun onLocationChanged(location: Location) {
        findViewById<TextView>(R.id.location).text =
            String.format("纬度 %.4f  经度 %.4f", location.latitude, location.longitude)
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    override fun onProviderEnabled(provider: String) {
    }

    override fun onProviderDisabled(provider: String) {
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    companion object {
        private val directions = listOf("北", "东北", "东", "东南", "南", "西南", "西", "西北")

        /**
         * The direction word of a heading: each word covers 45° centred on its direction.
         */
        fun direction(degree: Float) = directions[((degree + 22.5f) / 45).toInt() % 8]
    }
}
