package com.tordelix.wear

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.wearable.PutDataMapRequest
import com.tordelix.stubs.device.DataLayerStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the watch app under Robolectric (WearApp, then MainWearActivity) with the data-layer stand-in as
 * its phone, prints what the first screen shows and saves it as a PNG. Not a test (no Test suffix); run it:
 *
 *   mvn -B -o -pl core,wear test -Dtest=StartWearApp -Dsurefire.failIfNoSpecifiedTests=false \
 *       [-Dwear.phone=offline|signed-out|clocked-out|clocked-in] [-Dwear.png=target/wear-start.png]
 *
 * wear.phone is what the phone stand-in has published before the watch starts (default signed-out: the
 * phone is reachable and has published nothing).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi")
class StartWearApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        // Any value other than the four named ones behaves as signed-out: the phone is connected
        // and nothing is published.
        val phone = System.getProperty("wear.phone") ?: "signed-out"
        val app = ApplicationProvider.getApplicationContext<Application>()
        DataLayerStandIn.setConnected(phone != "offline")
        // Both clocked states publish isSignedIn true, and only clocked-in sets isClockedIn, so
        // clocked-out gives a signed-in phone that is off the clock.
        if (phone == "clocked-out" || phone == "clocked-in") {
            val req = PutDataMapRequest.create("/dealer/shift_state").apply {
                dataMap.putBoolean("isSignedIn", true)
                dataMap.putBoolean("isClockedIn", phone == "clocked-in")
                dataMap.putString("zone", "")
                dataMap.putLong("ts", System.currentTimeMillis())
            }.asPutDataRequest()
            DataLayerStandIn.dataClient(app, DataLayerStandIn.PHONE).putDataItem(req)
        }
        val scenario = ActivityScenario.launch(MainWearActivity::class.java)
        rule.waitForIdle()
        // The unmerged tree lists each Text node on its own, and Text holds a list of
        // AnnotatedString, which is why the results are flattened.
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
        println("MainWearActivity shows: " + texts.joinToString(" | "))

        val out = File(System.getProperty("wear.png") ?: "target/wear-start.png").absoluteFile
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The decor view must already be laid out, because createBitmap throws
            // IllegalArgumentException for a zero width or height.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // PNG is lossless, so the quality of 100 has no effect; use closes the file after
            // writing.
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: $out")
        scenario.close()
    }
}
