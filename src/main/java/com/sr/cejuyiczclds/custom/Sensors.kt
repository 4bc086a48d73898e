package com.sr.cejuyiczclds.custom

import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * Registers the listener, at the UI rate, for each of the sensor types that the phone has.
 */
fun SensorManager.listen(listener: SensorEventListener, vararg types: Int) = types.forEach { type ->
    getDefaultSensor(type)?.let { registerListener(listener, it, SensorManager.SENSOR_DELAY_UI) }
}
