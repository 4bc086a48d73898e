/*
 * Checks the sound meter, compass, level and ruler screens. It drives the Amplitudes shadow and
 * Robolectric's sensor and location shadows. It then reads the shown texts, or what the custom
 * views draw onto a recording Canvas.
 */
package com.sr.cejuyiczclds

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import com.elmemex.app.Amplitudes
import com.elmemex.app.TestScreens.idle
import com.elmemex.app.TestScreens.settle
import com.sr.cejuyiczclds.activity.CompassActivity
import com.sr.cejuyiczclds.activity.HorizontalActivity
import com.sr.cejuyiczclds.activity.RulerActivity2
import com.sr.cejuyiczclds.activity.SoundActivity
import com.sr.cejuyiczclds.custom.DialView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Amplitudes::class])
class ToolScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    /**
     * Uses the default sensor of the type, adding one if none exists, and sends it the event so
     * that any listener the screen registered receives it.
     */
    private fun sense(type: Int, vararg values: Float) {
        val sensor = sensors.getDefaultSensor(type)
            ?: ShadowSensor.newInstance(type).also { shadowOf(sensors).addSensor(it) }
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build())
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun decibelMeterFollowsTheLevel() {
        val meter = Robolectric.buildActivity(SoundActivity::class.java).setup().get()
        // Amplitude 1000 must read 60 dB and 10000 must read 80 dB, both in the text and in the
        // dial's degree.
        val readings = listOf(1000, 10000).map { level ->
            Amplitudes.steady = level
            // Real time passes so the meter's own timer can read the new level before settle runs
            // the main looper.
            Thread.sleep(400)
            settle()
            meter.window.decorView.text(R.id.dbTv) to meter.findViewById<DialView>(R.id.dbView3).degree
        }
        assertEquals(listOf("60 分贝" to 60, "80 分贝" to 80), readings)
    }

    @Test
    fun compassShowsHeadingAndPosition() {
        // Both sensors must exist before the screen opens, so that it can register for them.
        listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD).forEach { shadowOf(sensors).addSensor(ShadowSensor.newInstance(it)) }
        val compass = Robolectric.buildActivity(CompassActivity::class.java).setup().get()
        sense(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.8f)
        // With gravity along z and the horizontal field along +y, the heading is 0°.
        sense(Sensor.TYPE_MAGNETIC_FIELD, 0f, 22f, -40f)
        assertEquals("0° 北", compass.window.decorView.text(R.id.heading))
        // With the field along −x the heading is 90°, and the dial turns the other way, to −90°.
        sense(Sensor.TYPE_MAGNETIC_FIELD, -22f, 0f, -40f)
        assertEquals("90° 东", compass.window.decorView.text(R.id.heading))
        assertEquals(-90f, compass.findViewById<View>(R.id.compassDial).rotation)

        val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // A GPS fix at 39.9, 116.4 must be shown with four decimals once idle delivers it.
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 39.9
            longitude = 116.4
        })
        idle()
        assertEquals("纬度 39.9000  经度 116.4000", compass.window.decorView.text(R.id.location))
    }

    @Test
    fun levelShowsTilt() {
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val level = Robolectric.buildActivity(HorizontalActivity::class.java).setup().get()
        // Gravity lies straight along z, so neither axis is tilted.
        sense(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f)
        assertEquals("X: 0.0°  Y: 0.0°", level.window.decorView.text(R.id.tilt))
        // 4.905 is 9.81 · sin 30° and 4.905 / 8.496 ≈ tan 30°, so each axis reads 30.0°.
        sense(Sensor.TYPE_ACCELEROMETER, 4.905f, 4.905f, 8.496f)
        assertEquals("X: 30.0°  Y: 30.0°", level.window.decorView.text(R.id.tilt))
        val view = level.findViewById<View>(R.id.levelView)
        val bubble = PointF()
        // Records the centre of the last circle drawn, which is taken as the bubble.
        view.draw(object : Canvas() {
            override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) = bubble.set(cx, cy)
        })
        // The right and top edges are raised: the bubble moves right and up.
        assertTrue(bubble.x > view.width / 2f && bubble.y < view.height / 2f)
    }

    @Test
    fun rulerTicksAreMillimetresApart() {
        val ruler = Robolectric.buildActivity(RulerActivity2::class.java).setup().get().findViewById<View>(R.id.rulerView)
        val ticks = mutableListOf<Float>()
        // Collects the start y of each line drawn, and each line is taken as a tick.
        ruler.draw(object : Canvas() {
            override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) {
                ticks.add(startY)
            }
        })
        // Pixels per millimetre, from 25.4 mm to an inch.
        val mm = app.resources.displayMetrics.ydpi / 25.4f
        // The tick count minus one must equal the height in millimetres within one, and
        // neighbouring ticks must lie one millimetre apart within 0.01 px.
        assertEquals(ruler.height / mm, ticks.size - 1f, 1f)
        assertEquals(mm, ticks[1] - ticks[0], 0.01f)
    }
}
