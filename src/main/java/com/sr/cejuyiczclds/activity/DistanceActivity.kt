package com.sr.cejuyiczclds.activity

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.widget.EditText
import android.widget.TextView
import com.sr.cejuyiczclds.R
import com.sr.cejuyiczclds.custom.listen
import kotlin.math.acos
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Distance to the point under the aim mark: the phone's height above the ground, entered by the
 * user, times the tangent of the camera's tilt from straight down (from the accelerometer).
 */
class DistanceActivity : CameraPreviewActivity(), SensorEventListener {
    private val sensorManager by lazy { getSystemService(SENSOR_SERVICE) as SensorManager }

    override fun getLayoutId() = R.layout.activity_distance

    override fun initView() {
        setContentText("测距")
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
        val tilt = acos(z / sqrt(x * x + y * y + z * z))
        val height = findViewById<EditText>(R.id.phoneHeight).text.toString().toFloatOrNull() ?: 0f
        findViewById<TextView>(R.id.distance).text = when {
            height <= 0f -> "请输入手机离地高度"
            tilt >= Math.PI / 2 -> "请将准星对准地面"
            else -> String.format("距离：%.2f 米", height * tan(tilt))
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }
}
