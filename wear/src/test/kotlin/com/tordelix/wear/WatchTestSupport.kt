/*
 * Presses the centre of the › thumb, drags it 1,000 px right and waits for idle before releasing,
 * so the drag is handled before the release.
 */
package com.tordelix.wear

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput

/** Slides the clock thumb to the end of the track and lets go. */
internal fun ComposeTestRule.slideClockThumb() {
    val thumb = onNodeWithText("›")
    thumb.performTouchInput { down(center) }
    thumb.performTouchInput { moveBy(Offset(1_000f, 0f)) }
    waitForIdle()
    thumb.performTouchInput { up() }
}
