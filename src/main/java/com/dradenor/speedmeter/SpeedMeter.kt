/*
 * Draws an animated speedometer-style gauge: a fixed grey arc of 240 degrees starting at 150
 * degrees, a gradient progress arc over it, tick labels from 0 to 100, the current value with a
 * unit string, and a rotating rectangular needle with a ring-shaped knob at the centre. Each
 * change of progress starts two coroutines that animate the arc sweep and the needle angle over
 * 500 ms. The Canvas reads both animated values as it draws, so arc and needle move together.
 * Progress above 100 is clamped for the arc and needle, but not for the printed number or the
 * label colours.
 */
package com.dradenor.speedmeter

import android.graphics.Paint
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.rotate
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun SpeedMeter(
    modifier: Modifier,
    backgroundColor: Color = Color.DarkGray,
    progressWidth : Float,
    progress:Float,
    labelPadding : Int = 0,
    labelColor: Color = Color.White,
    needleColors : List<Color> = listOf(Color.Black,Color.White),
    needleKnobColors : List<Color> = listOf(Color.Black,Color.White),
    needleKnobSize : Float = 10f,
    progressColors: List<Color> = listOf(Color.Red, Color.Yellow),
    unitText: String = "MB"
) {
    // Constants
    val startAngle = 150f
    val sweepAngleMax = 240f
    // The full 240 degree sweep stands for counterMax, so each unit of progress is 2.4 degrees.
    val counterMax = 100


    // Both Animatables are remembered across recompositions, so a new progress value animates from
    // wherever the previous animation stopped rather than from 0.
    val sweepAngleAnimatable = remember { Animatable(0f) }
    val rotationAngleAnimatable = remember { Animatable(0f) }
    LaunchedEffect(progress) {
        // Only values above counterMax are clamped; negative values pass through unchanged.
        val progressValue = if (progress > counterMax) counterMax.toFloat() else progress
        // Example: progress 50 gives 50 / 100 * 240 = 120 degrees of sweep.
        val targetProgress = (progressValue / counterMax) * sweepAngleMax
        sweepAngleAnimatable.animateTo(
            targetValue = targetProgress,
            animationSpec = tween(durationMillis = 500) // Animation duration
        )
    }
    // This effect has the same key as the one above and runs alongside it; a new progress value
    // cancels both running animations and restarts them from their current values.
    LaunchedEffect(progress) {
        val progressValue = if (progress > counterMax) counterMax.toFloat() else progress
        val rotationProgress = (progressValue / counterMax) * sweepAngleMax
        // The needle rectangle points straight down (90 degrees on the canvas), so subtracting 90
        // turns it toward the arc angle. Example: progress 0 gives 150 - 90 = 60, and progress 100
        // gives 150 + 240 - 90 = 300.
        val targetRotationAngle = startAngle + rotationProgress - 90f

        rotationAngleAnimatable.animateTo(
            targetValue = targetRotationAngle,
            animationSpec = tween(durationMillis = 500) // Animation duration
        )
    }


    // Canvas Drawing
    Canvas(modifier = modifier) {
        val centerX = size.width / 2
        val centerY = size.height / 2
        // The arc's square bounds are 80% of the width and are centred on both axes; the height
        // does not affect the arc size.
        val arcSize = size.width * 0.8f
        val arcX = (size.width / 2) - (arcSize / 2)
        val arcY = (size.height / 2) - (arcSize / 2)

        // Background
        drawRect(color = backgroundColor, topLeft = Offset.Zero)

        // Background Arc
        drawArc(
            brush = Brush.linearGradient(listOf(Color.Gray, Color.Black)),
            startAngle = startAngle,
            sweepAngle = sweepAngleMax,
            useCenter = false,
            topLeft = Offset(arcX, arcY),
            size = Size(arcSize, arcSize),
            style = Stroke(width = progressWidth)
        )

        // Progress Arc with Animation
        drawArc(
            brush = Brush.linearGradient(progressColors),
            startAngle = startAngle,
            sweepAngle = sweepAngleAnimatable.value,
            useCenter = false,
            topLeft = Offset(arcX, arcY),
            size = Size(arcSize, arcSize),
            style = Stroke(width = progressWidth)
        )

        // Labels
        val textRadius = arcSize / 2 - progressWidth / 2 + labelPadding.dp.toPx()
        // The labels are 0, 10, …, 100, eleven in all. They sit on the inner edge of the stroke,
        // because the stroke is centred on the arc path, pushed outward by labelPadding dp.
        val digits = 0..counterMax step 10
        val textPaint = Paint().apply {
            color = labelColor.toArgb()
            textSize = arcSize * 0.05f
            textAlign = Paint.Align.CENTER
        }
        for (digit in digits) {
            // This compares with the raw, unclamped progress; labels above the current value are
            // drawn grey.
            if (digit > progress){
                textPaint.color = Color.Gray.toArgb()
            }
            else{
                textPaint.color = labelColor.toArgb()
            }
            // Example: digit 50 gives 150 + 0.5 * 240 = 270 degrees, straight up on the canvas.
            val angle = startAngle + (digit.toFloat() / counterMax) * sweepAngleMax
            val radians = Math.toRadians(angle.toDouble())
            val textX = (centerX + textRadius * cos(radians)).toFloat()
            val textY = (centerY + textRadius * sin(radians)).toFloat()
            drawContext.canvas.nativeCanvas.drawText(
                digit.toString(),
                textX,
                textY,
                textPaint
            )
        }

        // Upper Text (Number)
        val upperTextPaint = Paint().apply {
            color = labelColor.toArgb()
            textSize = arcSize * 0.1f
            textAlign = Paint.Align.CENTER
        }
        val upperTextX = centerX
        val upperTextY = centerY + arcSize / 3f
        // The Float is printed as is, so 42 shows as "42.0", and values over 100 are not clamped.
        drawContext.canvas.nativeCanvas.drawText(
            progress.toString(),
            upperTextX,
            upperTextY,
            upperTextPaint
        )

        // Lower Text (Unit)
        val unitPaint = Paint().apply {
            color = labelColor.toArgb()
            textSize = arcSize * 0.12f
            textAlign = Paint.Align.CENTER
        }
        val unitTextX = upperTextX
        // The unit line is placed one line below, using the value paint's fontSpacing rather than
        // the unit paint's own.
        val unitTextY = upperTextY + upperTextPaint.fontSpacing
        drawContext.canvas.nativeCanvas.drawText(
            unitText,
            unitTextX,
            unitTextY,
            unitPaint
        )

        // Draw Needle (Rectangle)
        val needleWidth = progressWidth * 0.6f
        val needleHeight = arcSize / 3f
        // The needle runs from the centre downward by a third of the arc size before it is
        // rotated.
        val needleBottom = centerY + needleHeight

        val left = centerX - needleWidth / 2
        val top = needleBottom - needleHeight
        val right = centerX + needleWidth / 2
        val bottom = needleBottom

        val needleBrush = Brush.linearGradient(
            colors = needleColors,
            start = Offset(left, top),
            end = Offset(right, bottom)
        )

        // save and restore confine the rotation to the needle, so the knob drawn afterward is not
        // rotated.
        drawContext.canvas.save()
        // Apply rotation to the needle
        drawContext.canvas.rotate(
            degrees = rotationAngleAnimatable.value,
            pivotX = centerX,
            pivotY = centerY
        )

        drawRect(
            brush = needleBrush,
            topLeft = Offset(left, top),
            size = Size(needleWidth, needleHeight)
        )
        // The knob is a ring with a 24 dp stroke centred on the rotation pivot, covering the
        // needle's base.
        drawContext.canvas.restore()

        //Center Circle
        drawCircle(
            brush = Brush.radialGradient(
                needleKnobColors,
                center = center,
                radius = needleKnobSize
            ),
            radius = needleKnobSize,
            center = Offset(centerX, centerY),
            style = Stroke(width = 24.dp.toPx())
        )

    }
}
