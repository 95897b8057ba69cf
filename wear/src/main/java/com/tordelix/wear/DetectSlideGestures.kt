/*
 * Wires horizontal drags to the thumb helpers: each drag delta snaps the thumb, drag end decides
 * confirmation, and cancel returns the thumb to zero.
 */
package com.tordelix.wear

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun PointerInputScope.detectSlideGestures(
    scope: CoroutineScope,
    thumbX: Animatable<Float, AnimationVector1D>,
    maxOffsetPx: Float,
    confirmThreshold: Float,
    onConfirmed: () -> Unit,
) {
    // The gesture callbacks do not suspend, so each one launches its work in the given scope; a
    // newer call on the same Animatable cancels any animation still running.
    detectHorizontalDragGestures(
        onHorizontalDrag = { _, dragAmount ->
            scope.launch { dragThumb(thumbX, dragAmount, maxOffsetPx) }
        },
        onDragEnd = {
            scope.launch { animateThumbConfirm(thumbX, maxOffsetPx, confirmThreshold, onConfirmed) }
        },
        onDragCancel = {
            scope.launch { resetThumb(thumbX) }
        },
    )
}
