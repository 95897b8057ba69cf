/*
 * Settles a released thumb: past the threshold fraction of the track, it slides to the end,
 * confirms and returns after a pause; otherwise it springs back to zero.
 */
package com.tordelix.wear

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.delay

suspend fun animateThumbConfirm(
    thumbX: Animatable<Float, AnimationVector1D>,
    maxOffsetPx: Float,
    confirmThreshold: Float,
    onConfirmed: () -> Unit,
) {
    // With a 100px track and threshold 0.8, a release at 80px confirms.
    if (thumbX.value >= maxOffsetPx * confirmThreshold) {
        thumbX.animateTo(maxOffsetPx)
        onConfirmed()
        // Keep the thumb at the end briefly before sliding it back.
        delay(220)
        thumbX.animateTo(0f)
    } else {
        thumbX.animateTo(0f)
    }
}
