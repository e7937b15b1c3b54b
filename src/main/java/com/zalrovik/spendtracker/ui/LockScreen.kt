/*
 * Shows the full-screen locked state: a gradient backdrop that absorbs taps, a ring around the ₹
 * mark that animates as it grows, a title and hint, and a button that forwards presses to
 * onUnlock. rememberGrowth supplies the 0-to-1 value that sets how far the ring's arc sweeps. The
 * screen holds no lock state itself, so the caller decides when to stop showing it.
 */
package com.zalrovik.spendtracker.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LockScreen(onUnlock: () -> Unit) {
    // The clickable with no indication consumes taps on the whole backdrop without a ripple, so
    // they do not reach content drawn beneath. The remembered interaction source stays the same
    // object across recompositions.
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(listOf(BrandGradientStart, BrandGradientEnd)))
            .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) {
                // block background touches while locked
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // Branded mark: a growing ring drawn around the ₹.
            Box(Modifier.size(120.dp), contentAlignment = Alignment.Center) {
                // Keying on Unit means the growth plays once, when this screen enters composition,
                // and does not restart on recomposition.
                val fill = rememberGrowth(Unit, 650)
                // The arc starts at the top and sweeps clockwise. At fill 0.5 it covers 135°, and
                // at 1 it reaches 270°, ending at the left and leaving the top-left quarter as
                // faint track.
                Canvas(Modifier.size(120.dp)) {
                    // Strokes are centred on their path, so the arc box is inset by half the
                    // stroke on each side. At 3x density the stroke is 33px, pad is 16.5px, and
                    // the box is 33px smaller than the 360px canvas each way.
                    val sw = 11.dp.toPx()
                    val pad = sw / 2
                    val arcSize = Size(size.width - sw, size.height - sw)
                    // Faint full track.
                    drawArc(
                        color = Color.White.copy(alpha = 0.22f),
                        startAngle = 0f,
                        sweepAngle = 360f,
                        useCenter = false,
                        topLeft = Offset(pad, pad),
                        size = arcSize,
                        style = Stroke(sw),
                    )
                    // Growing arc starting at the top, up to three quarters of the ring.
                    drawArc(
                        color = BrandMint,
                        startAngle = -90f,
                        sweepAngle = 270f * fill.value,
                        useCenter = false,
                        topLeft = Offset(pad, pad),
                        size = arcSize,
                        style = Stroke(sw, cap = StrokeCap.Round),
                    )
                }
                // The text is declared after the Canvas in the same centred Box, so it draws on
                // top of the ring.
                Text(
                    "₹",
                    color = Color.White,
                    fontSize = 52.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(28.dp))
            Text(
                "Spend Tracker is locked",
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "Unlock with your fingerprint, face or screen lock",
                color = Color.White.copy(alpha = 0.75f),
            )
            Spacer(Modifier.height(28.dp))
            Button(
                onClick = onUnlock,
                modifier = Modifier.padding(horizontal = 32.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White,
                    contentColor = BrandGradientEnd,
                ),
            ) { ButtonLabel() }
        }
    }
}

/** The unlock button's word. */
@Composable
private fun ButtonLabel() {
    Text("Unlock", fontWeight = FontWeight.SemiBold)
}

/**
 * A value that grows from 0 to 1 over [durationMs] on entering composition, and again whenever
 * [key] changes; read it as `.value`.
 */
@Composable
internal fun rememberGrowth(key: Any?, durationMs: Int): Animatable<Float, AnimationVector1D> {
    // A new key yields a fresh Animatable at 0, and because that object is the LaunchedEffect key,
    // the old animation is cancelled and a new one starts.
    val growth = remember(key) { Animatable(0f) }
    // The animation runs in the effect's coroutine, so it is cancelled if the caller leaves
    // composition before durationMs elapses.
    LaunchedEffect(growth) { growth.animateTo(1f, tween(durationMs, easing = easeOutEmphasized)) }
    return growth
}
