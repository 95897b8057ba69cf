/*
 * Animates the thumb back to zero, the start of the track.
 */
package com.tordelix.wear

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun resetThumb(thumbX: Animatable<Float, AnimationVector1D>) {
    thumbX.animateTo(0f)
}
