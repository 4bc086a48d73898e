/*
 * Runs the camera and sensor tools against the Cameras shadow: the mirror, magnifier, distance,
 * protractor and drawing screens. The init block registers the fake cameras and grants CAMERA for
 * each test instance. open builds a screen and hands its preview the surface, after which the
 * camera requests can be read from Cameras.requests.
 */
package com.sr.cejuyiczclds

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CaptureRequest
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import com.elmemex.app.Cameras
import com.elmemex.app.TestScreens.idle
import com.elmemex.app.TestScreens.click
import com.sr.cejuyiczclds.activity.CycleRulerActivity
import com.sr.cejuyiczclds.activity.DistanceActivity
import com.sr.cejuyiczclds.activity.HandleActivity
import com.sr.cejuyiczclds.activity.MagnifierActivity
import com.sr.cejuyiczclds.activity.MirrorActivity
import com.sr.cejuyiczclds.custom.StrokeView
import org.junit.Assert.assertEquals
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
@Config(shadows = [Cameras::class])
class CameraToolsTest {
    init {
        Cameras.register()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA)
    }

    private fun <T : Activity> open(cls: Class<T>) = Robolectric.buildActivity(cls).setup().get()
        .also { Cameras.surfaceReady(it.findViewById(R.id.preview)) }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Counts drawPath calls by drawing the view onto a Canvas subclass that records each path
     * instead of painting it.
     */
    private fun View.pathsDrawn() = mutableListOf<Path>().also { paths ->
        draw(object : Canvas() { override fun drawPath(path: Path, paint: Paint) { paths.add(path) } })
    }.size

    /**
     * Feeds a single event stamped at time 0 straight to onTouchEvent, bypassing touch dispatch.
     */
    private fun View.touch(action: Int, x: Float, y: Float) = onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    @Test
    fun mirrorShowsTheFrontCameraMirrored() {
        val mirror = open(MirrorActivity::class.java)
        // The mirror uses camera "1" and flips its preview with scaleX -1.
        assertEquals("1", Cameras.requests.last().first)
        assertEquals(-1f, mirror.findViewById<TextureView>(R.id.preview).scaleX)
    }

    @Test
    fun magnifierZoomsTheBackCameraAndKeepsTheZoom() {
        // Keeps the controller so the screen can be paused and resumed below.
        val magnifier = Robolectric.buildActivity(MagnifierActivity::class.java).setup()
        Cameras.surfaceReady(magnifier.get().findViewById(R.id.preview))
        // At progress 100 the crop region must be a quarter of the active array's width, which is
        // a 4× zoom.
        magnifier.get().findViewById<SeekBar>(R.id.zoom).progress = 100
        // The first pass checks the request made after the slider moved. The second pass checks
        // the request made after pause and resume, which must keep the same crop.
        repeat(2) {
            val (camera, request) = Cameras.requests.last()
            assertEquals("0", camera)
            assertEquals(Cameras.activeArray.width() / 4, request.get(CaptureRequest.SCALER_CROP_REGION)!!.width())
            // Back from the background, the new preview request keeps the slider's zoom.
            Cameras.requests.clear()
            magnifier.pause().resume()
            idle()
        }
    }

    @Test
    fun distanceFollowsTheTiltOnceAHeightIsGiven() {
        val sensors = RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Adds an accelerometer before the screen opens, so the screen can register for it.
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { shadowOf(sensors).addSensor(it) }
        val distance = open(DistanceActivity::class.java)
        val shown = { y: Float, z: Float ->
            shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(0f, y, z)).build())
            distance.text(R.id.distance)
        }
        // Before a height is entered, the distance text asks for one.
        assertEquals("请输入手机离地高度", shown(7f, 7f))
        distance.findViewById<EditText>(R.id.phoneHeight).setText("1.5")
        // The tilt comes from the y and z readings. (7, 7) is 45°, and 1.5 × tan 45° = 1.50 m.
        // (8.487, 4.9) is about 60°, and 1.5 × tan 60° ≈ 2.60 m.
        assertEquals(listOf("距离：1.50 米", "距离：2.60 米"), listOf(shown(7f, 7f), shown(8.487f, 4.9f)))
    }

    @Test
    fun protractorShowsTheAngleBetweenDraggedArms() {
        val protractor = open(CycleRulerActivity::class.java)
        val view = protractor.findViewById<View>(R.id.protractorView)
        // The arms pivot at the middle of the bottom edge.
        val (cx, bottom) = view.width / 2f to view.height.toFloat()
        // A point 100 px left of and above the pivot lies at 135° from the rightward axis, the
        // angle the screen then shows.
        view.touch(MotionEvent.ACTION_MOVE, cx - 100, bottom - 100)
        assertEquals("135.0°", protractor.text(R.id.angle))
        // The mirrored point lies at 45°, and the shown angle is 135° − 45° = 90°.
        view.touch(MotionEvent.ACTION_MOVE, cx + 100, bottom - 100)
        assertEquals("90.0°", protractor.text(R.id.angle))
    }

    @Test
    fun gestureDrawsStrokesAndClearsThem() {
        val gesture = open(HandleActivity::class.java)
        val strokes = gesture.findViewById<StrokeView>(R.id.strokeView)
        // One down, move and up sequence must draw exactly one path, and clearing must leave none.
        strokes.touch(MotionEvent.ACTION_DOWN, 10f, 10f)
        strokes.touch(MotionEvent.ACTION_MOVE, 200f, 200f)
        strokes.touch(MotionEvent.ACTION_UP, 200f, 200f)
        assertEquals(1, strokes.pathsDrawn())
        gesture.click(R.id.clearStrokes)
        assertEquals(0, strokes.pathsDrawn())
    }
}
