/*
 * Draws the watch's single screen from the phone snapshot and hydration flag held in MutableState
 * passed in by the caller. Each composition reads the snapshot once and shows one state in
 * priority order: still syncing, phone unreachable, signed out, or the clock view. The clock view
 * shows the current status and a slide control that launches toggleClock on the supplied scope
 * with the same sync object and snapshot state.
 */
package com.tordelix.wear

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material.Text

import com.tordelix.wear.sync.WatchSnapshot
import com.tordelix.wear.sync.WearPhoneSync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Has no state of its own. Recomposition follows changes only through the snap and hydrated
 * MutableState fields.
 */
internal class WearRootContent(
    private val scope: CoroutineScope,
    private val sync: WearPhoneSync,
    private val snap: MutableState<WatchSnapshot>,
    private val hydrated: MutableState<Boolean>,
) {
    /**
     * As an operator, an instance is called like a composable function, for example content().
     */
    @Composable
    operator fun invoke() {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(WearChrome.Background),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Reading the value once keeps every branch on the same snapshot in this pass.
                // Reading it during composition also subscribes this content to later changes.
                val s = snap.value
                // All three flags must hold. For example, reachable and signed in but not clocked
                // in gives false, so the logo shows not connected while the clock-in slider is
                // still shown.
                val ready =
                    s.isPhoneReachable &&
                        s.isSignedIn &&
                        s.isClockedIn
                CarLogoWithStatus(connected = ready)
                Spacer(Modifier.height(6.dp))

                // The first true branch wins. A snapshot that is both unreachable and signed out
                // therefore shows Phone offline, not Sign in.
                when {
                    // Until the first snapshot arrives, show an explicit
                    // "syncing" state instead of the phone-offline message.
                    !hydrated.value -> ConnectionMessage(
                        title = "Syncing…",
                        subtitle = "Waiting for phone",
                    )
                    !s.isPhoneReachable -> ConnectionMessage(
                        title = "Phone offline",
                        subtitle = "Open TordeLix\non your phone",
                    )
                    // Reached only after hydration, with the phone reachable.
                    !s.isSignedIn -> ConnectionMessage(
                        title = "Sign in",
                        subtitle = "Sign in on\nthe phone app",
                    )
                    else -> {
                        // Reached only when hydrated, reachable and signed in. Here isClockedIn
                        // alone picks both the status text and the slider label.
                        Text(
                            text = if (s.isClockedIn) "On the lot" else "Off the clock",
                            color = WearChrome.Text,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = FontFamily.Serif,
                        )

                        Spacer(Modifier.height(10.dp))

                        // remember keyed on scope and sync keeps one lambda across recompositions
                        // and builds a new one only if either changes. Snap is passed as the
                        // MutableState itself, so toggleClock sees its value at call time.
                        SlideToConfirm(
                            label = if (s.isClockedIn) "Clock out »" else "Clock in »",
                            onConfirmed = remember(scope, sync) {
                                { scope.launch { toggleClock(sync, snap) } }
                            },
                        )
                    }
                }
            }
        }
    }

}
