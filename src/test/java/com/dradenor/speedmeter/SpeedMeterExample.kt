/*
 * Renders SpeedMeter at 72 with a km/h unit in a Robolectric activity using native graphics. It
 * lets the main looper run until the view is laid out and drawn, then rasterises the view and
 * saves it as a PNG.
 */
package com.dradenor.speedmeter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** The example: an app's activity shows SpeedMeter, and what it drew is written to target/speedmeter.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SpeedMeterExample {
    @Test
    fun show() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val view = ComposeView(activity)
        view.setContent {
            SpeedMeter(modifier = Modifier.size(300.dp), progressWidth = 30f, progress = 72f, unitText = "km/h")
        }
        activity.setContentView(view, ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        // Advancing the main looper by a second runs the pending frames, so the view has a
        // measured size and any animation toward 72 has settled before it is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The target directory must already exist relative to the working directory, or
        // outputStream throws; PNG is lossless, so the quality of 100 changes nothing.
        File("target/speedmeter.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
