/*
 * Moves the thumb by a drag delta at once, kept within the track: 90 plus 30 with a max of 100
 * snaps to 100.
 */
package com.tordelix.wear

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun dragThumb(
    thumbX: Animatable<Float, AnimationVector1D>,
    dragAmount: Float,
    maxOffsetPx: Float,
) {
    val next = (thumbX.value + dragAmount).coerceIn(0f, maxOffsetPx)
    thumbX.snapTo(next)
}
