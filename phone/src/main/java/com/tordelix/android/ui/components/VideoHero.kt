/*
 * Hosts a platform VideoView inside Compose and, when a completion callback flips a remembered
 * flag, recomposes to draw a still image over it.
 */
package com.tordelix.android.ui.components

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.viewinterop.AndroidView
import com.tordelix.android.R

/**
 * Plays the hero video once, muted, and shows the still image over it
 * once playback has completed.
 */
@Composable
fun VideoHero(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Kept across recompositions and set only by the completion listener; nothing resets it, so
    // once the still appears it stays.
    var finished by remember { mutableStateOf(false) }
    Box(modifier) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                VideoView(ctx).apply {
                    setBackgroundColor(android.graphics.Color.TRANSPARENT)
                    // The URI points at a raw resource packaged in this app, resolved through the
                    // view context's package name.
                    setVideoURI(Uri.parse("android.resource://${ctx.packageName}/${R.raw.tordelix_hero}"))
                    // Playback starts only after preparation; the unqualified start() resolves to
                    // the VideoView from apply, not to mp.
                    setOnPreparedListener { mp ->
                        mp.isLooping = false
                        mp.setVolume(0f, 0f)
                        start()
                    }
                    // Writing Compose state from this platform callback triggers the recomposition
                    // that adds the Image.
                    setOnCompletionListener { finished = true }
                }
            },
        )
        // Declared after the AndroidView in the Box, so it draws on top of the video's last frame.
        if (finished) {
            Image(
                painter = painterResource(R.drawable.tordelix_hero_still),
                contentDescription = "TordeLix",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
