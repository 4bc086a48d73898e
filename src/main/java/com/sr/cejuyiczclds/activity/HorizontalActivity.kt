/*
 * Reads the accelerometer while the screen is in front: it registers in onResume and unregisters
 * in onPause. For each event it turns the x and y components, each measured against z, into tilt
 * angles in degrees. It shows them as text and passes them to the LevelView.
 */
package com.sr.cejuyiczclds.activity

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.widget.TextView
import com.elmemex.base_library.baseclass.BaseActivity
import com.sr.cejuyiczclds.R
import com.sr.cejuyiczclds.custom.listen
import com.sr.cejuyiczclds.custom.LevelView
import kotlin.math.atan2

/**
 * A level from the accelerometer: the phone's tilt about both axes, in degrees.
 */
class HorizontalActivity : BaseActivity(), SensorEventListener {
    private val sensorManager by lazy { getSystemService(SENSOR_SERVICE) as SensorManager }

    override fun getLayoutId() = R.layout.activity_level

    override fun initView() {
        setContentText("水平仪")
    }

    override fun initListener() {
    }

    override fun onResume() {
        super.onResume()
        sensorManager.listen(this, Sensor.TYPE_ACCELEROMETER)
    }

    override fun onPause() {
        sensorManager.unregisterListener(this)
        super.onPause()
    }

    override fun onSensorChanged(event: SensorEvent) {
        val (x, y, z) = event.values
        // atan2 keeps the sign and works when z is 0. Lying flat face up (x = 0, z ≈ 9.8) gives
        // 0°, x equal to z gives 45°, and face down gives values near ±180°.
        val tiltX = Math.toDegrees(atan2(x, z).toDouble()).toFloat()
        val tiltY = Math.toDegrees(atan2(y, z).toDouble()).toFloat()
        findViewById<TextView>(R.id.tilt).text = String.format("X: %.1f°  Y: %.1f°", tiltX, tiltY)
        findViewById<LevelView>(R.id.levelView).setTilt(tiltX, tiltY)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }
}
