/*
 * Holds the helpers the job tests share, written as extensions on the Compose rule aliased as Ui.
 * Everything waits through until(), which steps frames and the main looper by hand and polls a
 * condition. see, node, tap and type build on it, so each step waits for its target before acting.
 * signIn turns the clock's auto-advance off, so after it, time moves only through these helpers or
 * explicit advances.
 */
package com.tordelix.android.jobs

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.performTextReplacement
import android.os.Looper
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.work.testing.WorkManagerTestInitHelper
import com.tordelix.android.MainActivity
import com.tordelix.android.consent.ConsentManager
import com.tordelix.android.device.Device
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.robolectric.Shadows.shadowOf

// What the job tests share: driving MainActivity's screens (under mainActivityRule()).
internal typealias Ui = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * Runs the app until [cond] holds, failing after 20 s. The test clock advances a frame a round (so the
 * coroutines resumed since run), not on its own. [cond] is asked only once the main looper has no
 * work due, so that a look at the nodes finds them settled.
 */
internal fun Ui.until(what: String, cond: () -> Boolean) = try {
    Device.waitUntil(what) { mainClock.advanceTimeByFrame(); looperIdle() && cond() }
} catch (e: AssertionError) {
    // The same AssertionError is rethrown after the dump, so the test still fails.
    if (looperIdle()) dumpTree()
    throw e
}

/**
 * idle() runs every task already due, and isIdle is then false only if those tasks queued more
 * work due now.
 */
private fun looperIdle() = shadowOf(Looper.getMainLooper()).run { idle(); isIdle }

/**
 * Matching is exact unless substring is set; the unmerged tree finds text that merging would fold
 * into a parent.
 */
internal fun Ui.has(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

internal fun Ui.see(text: String, substring: Boolean = false) = until("\"$text\" shows") { has(text, substring) }

/** The [index]th node matching [m] once there is one (unmerged: an extended FAB keeps its label out of the merged tree). */
internal fun Ui.node(m: SemanticsMatcher, what: String, index: Int = -1): SemanticsNodeInteraction {
    // Waits for more than max(index, 0) matches: one for the default -1, three for index 2.
    until("$what shows") { onAllNodes(m, true).fetchSemanticsNodes().size > maxOf(index, 0) }
    // Any negative index means the last match.
    return onAllNodes(m, true).let { if (index < 0) it.onLast() else it[index] }
}

/** A clickable showing [text] with no such clickable inside it (a field's "Pick" button, not the field). */
internal fun clickable(text: String): SemanticsMatcher {
    val shows = hasClickAction() and (hasText(text) or hasAnyDescendant(hasText(text)))
    // A date field that is clickable and holds a Pick button matches shows through its descendant.
    // It is dropped because that descendant matches shows too, so only the inner button remains.
    return shows and !hasAnyDescendant(shows)
}

/** Clicks a clickable showing [text], by default the last one (a dialog's button comes after the screen's). */
internal fun Ui.tap(text: String, index: Int = -1) = node(clickable(text), "\"$text\"", index).performClick()

/**
 * Finds the field by its label on itself or a descendant, the last one if several match;
 * performTextReplacement replaces what the field held.
 */
internal fun Ui.type(label: String, value: String) =
    node(hasSetTextAction() and (hasText(label) or hasAnyDescendant(hasText(label))), "field $label").performTextReplacement(value)

/**
 * Signs in as a restored session arrives and waits for Today. WorkManager, which the merged manifest's
 * startup provider sets up on a device, is set up here for Today's sync job. The location prompt is
 * answered "Not now" beforehand, which holds for the process: each class of these names a sandbox of its
 * own (instrumentedPackages).
 */
internal fun Ui.signIn(email: String = "sam.sales@harbor.example", password: String = "sales-pass-1") {
    // From here the Compose clock moves only when until() steps a frame or a test advances it.
    mainClock.autoAdvance = false
    WorkManagerTestInitHelper.initializeTestWorkManager(activity.applicationContext)
    ConsentManager.declineForSession()
    Device.signIn(email, password)
    see("Today's events")
    mainClock.advanceTimeBy(1_000) // the login screen's exit transition ends
}

/** A column's value as text; null for SQL null. */
internal fun JsonObject.v(key: String): String? = (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content

/**
 * Numbers and booleans keep their JSON type, and null becomes JSON null. Any other value must be a
 * String, or the cast throws ClassCastException.
 */
internal fun jsonRow(vararg p: Pair<String, Any?>) = JsonObject(p.associate { (k, v) ->
    k to when (v) { is Number -> JsonPrimitive(v); is Boolean -> JsonPrimitive(v); else -> JsonPrimitive(v as String?) }
})

