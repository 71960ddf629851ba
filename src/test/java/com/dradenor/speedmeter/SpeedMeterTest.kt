/*
 * Checks SpeedMeter's drawing by rasterising the hosted ComposeView into a 300 x 300 bitmap and
 * sampling pixels by polar coordinates around the centre. show sets the content and runs the
 * looper, and draw captures the last composed frame. The Bitmap helpers turn those pixels back
 * into dial values: where the coloured arc ends, where the cyan needle points, which magenta
 * labels are lit and what the value text looks like.
 */
package com.dradenor.speedmeter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import android.graphics.Color as Argb

/** Hosts SpeedMeter (300 x 300 px at density 2, track width 30 px) in an activity and reads what it drew. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
class SpeedMeterTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own activity and view.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val view = ComposeView(activity)

    /**
     * progress is a lambda read inside setContent, so when it reads a mutableStateOf delegate,
     * changing that state recomposes SpeedMeter with the new value.
     */
    private fun show(progress: () -> Float, background: Color = Color.DarkGray, colors: List<Color> = listOf(Color.Red, Color.Yellow)) {
        view.setContent {
            SpeedMeter(Modifier.size(150.dp), background, 30f, progress(), labelColor = Color.Magenta,
                needleColors = listOf(Color.Cyan, Color.Cyan), progressColors = colors)
        }
        activity.setContentView(view, ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        idle(1000)
    }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun draw() = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    /** The pixel [radius] from the centre (plus [dx], [dy]) at the angle of [value]: 0 at 150 degrees. */
    private fun Bitmap.at(value: Double, radius: Double = 120.0, dx: Int = 0, dy: Int = 0): Int {
        // A value maps linearly onto a 240 degree sweep from 150 to 390 degrees, with y growing
        // downward. For 50 this gives 270 degrees, with cos 0 and sin -1, so radius 120 samples
        // pixel (150, 30) straight above the centre.
        val radians = Math.toRadians(150 + value * 2.4)
        return getPixel((150 + radius * cos(radians)).roundToInt() + dx, (150 + radius * sin(radians)).roundToInt() + dy)
    }

    /** The value where the progress arc ends: the first point of the track that is grey (red equal to blue). */
    private fun Bitmap.arcEnd() = ((5..1000).firstOrNull { at(it / 10.0).let { c -> Argb.red(c) == Argb.blue(c) } } ?: 1000) / 10.0

    /** The value the needle points at: the middle of the needle's pixels 40 px from the centre. */
    private fun Bitmap.needleAt() = (-250..1250).filter { at(it / 10.0, 40.0) == Color.Cyan.toArgb() }.average() / 10

    /** Whether the label of [digit], above its baseline at the track's inner edge, has magenta pixels. */
    private fun Bitmap.lit(digit: Int) =
        (-10..10).any { dx -> (-10..0).any { dy -> at(digit.toDouble(), 105.0, dx, dy).let { Argb.blue(it) - Argb.green(it) > 40 } } }

    /** The pixels of the value text under the centre. */
    private fun Bitmap.text() = IntArray(100 * 30).also { getPixels(it, 0, 100, 100, 205, 100, 30) }

    @Test
    fun showsValueWithItsLabelLitAndTheNextGrey() {
        show({ 50f })
        val bitmap = draw()
        assertEquals(50.0, bitmap.arcEnd(), 1.0)
        assertEquals(50.0, bitmap.needleAt(), 1.0)
        // lit counts a pixel as magenta when blue exceeds green by more than 40; grey, red, yellow
        // and cyan all fail that test.
        assertTrue(bitmap.lit(50))
        assertFalse(bitmap.lit(60))
    }

    @Test
    fun animatesChangeFromWhereItIs() {
        var progress by mutableStateOf(20f)
        show({ progress })
        // Pausing the choreographer with a 16 ms frame delay ties frames to the looper clock. The
        // 13 steps of 16 ms, about 208 ms, then land partway through the animation from 20 to 90.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        try {
            progress = 90f
            repeat(13) { idle(16) }
            val halfWay = draw()
            assertTrue(halfWay.arcEnd() in 30.0..80.0)
            // needleAt averages the cyan hits; if there are none, the average is NaN and this
            // comparison fails.
            assertEquals(halfWay.arcEnd(), halfWay.needleAt(), 3.0)
            idle(500)
            val end = draw()
            assertEquals(90.0, end.arcEnd(), 1.0)
            assertEquals(90.0, end.needleAt(), 1.0)
        } finally {
            // Unpausing in finally keeps a failed assertion from leaving frames paused.
            ShadowChoreographer.setPaused(false)
            idle(1000)
        }
    }

    @Test
    fun capsOverRangeAtFullButShowsTheNumber() {
        var progress by mutableStateOf(150f)
        show({ progress })
        val over = draw()
        // arcEnd falls back to 100 when no grey point lies on the track up to 100, so an exact 100
        // means the arc fills the whole track.
        assertEquals(100.0, over.arcEnd(), 0.0)
        // Value 103 lies past the track's end, so the sample there shows the DarkGray background.
        assertEquals(Color.DarkGray.toArgb(), over.at(103.0))
        assertEquals(100.0, over.needleAt(), 1.0)
        assertTrue(over.lit(100))
        progress = 100f
        idle(1000)
        // over was drawn at 150; a different text region after the change to 100 shows that the
        // number is not capped along with the arc.
        assertFalse(over.text().contentEquals(draw().text()))
    }

    @Test
    fun stylingShowsWhereItShould() {
        show({ 50f }, Color.Green, listOf(Color.Blue, Color.Blue))
        val bitmap = draw()
        assertEquals(Color.Green.toArgb(), bitmap.getPixel(2, 2))
        assertEquals(Color.Blue.toArgb(), bitmap.at(10.0))
    }
}
