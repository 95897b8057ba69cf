/*
 * Helpers the job test classes call on their compose rules. Every wait polls the semantics tree
 * for up to 15 seconds, and a text wait that times out prints the whole tree before rethrowing.
 * signInToToday chains these helpers in a fixed order: clear the cached consent, sign in, accept
 * the prompt, wait for it to leave, then wait for Today's content.
 */
package com.tordelix.android.jobs

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.tordelix.android.MainActivity
import com.tordelix.android.consent.ConsentCache
import com.tordelix.android.device.Device
import kotlinx.coroutines.test.StandardTestDispatcher

/** What the job tests share: waiting for text, clickable nodes, and signing in past the consent prompt. */

/**
 * MainActivity under the compose rule, its effects on a queued dispatcher: as on the device's main
 * thread, a coroutine resumes after a network call on the UI thread, not on the network's.
 */
@OptIn(ExperimentalTestApi::class)
fun mainActivityRule() = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

/**
 * Passes once any node shows [text], or contains it when [substring] is set. Catching Throwable
 * covers the timeout error as well as exceptions, and the original is rethrown after the dump.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = try {
    waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) { dumpTree(); throw e }

/**
 * Each root is printed separately at unbounded depth, so dialogs and popups, which sit in roots of
 * their own, show up too.
 */
fun ComposeTestRule.dumpTree() {
    val roots = onAllNodes(androidx.compose.ui.test.isRoot())
    for (i in roots.fetchSemanticsNodes().indices) println("DBG " + roots[i].printToString(Int.MAX_VALUE))
}

/**
 * Unlike waitForText, a timeout here prints no tree.
 */
fun ComposeTestRule.waitForNoText(text: String) =
    waitUntil(15_000) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

/**
 * WorkManager as the device starts it through androidx.startup's provider, which Robolectric does
 * not install; call in @Before (the Today screen schedules the punch sync).
 */
fun startWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())

/** The clickable node showing [text] (a button, tab or list row). */
fun ComposeTestRule.button(text: String): SemanticsNodeInteraction = onNode(hasText(text) and hasClickAction())

/**
 * Signs in through the app's session (as a restored session arrives), answers the location-consent
 * prompt with "I consent", and waits for Today's first load ([loaded] shows once it is in).
 */
fun ComposeTestRule.signInToToday(
    email: String = "sam.sales@harbor.example",
    password: String = "sales-pass-1",
    loaded: String = "No events yet today.",
    signIn: () -> Unit = { Device.signIn(email, password) },
) {
    ConsentCache.clear(ApplicationProvider.getApplicationContext())
    signIn()
    waitForText("I consent")
    onNodeWithText("I consent").performClick()
    // The prompt must be gone before the final wait, so the tap has taken effect.
    waitForNoText("I consent")
    waitForText(loaded)
}
