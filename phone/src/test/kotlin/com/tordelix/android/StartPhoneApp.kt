/*
 * Starts the phone app under Robolectric against a stub backend, then records its first screen. It
 * prints the full Compose semantics tree and writes a PNG of the window. The companion's
 * @BeforeClass starts the backend before the rule creates the activity, and @AfterClass stops it
 * once the class is done.
 */
package com.tordelix.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.tordelix.android.device.Device
import com.tordelix.stubs.StubBackend
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The phone app's start command (see README): under Robolectric, DealerApp then MainActivity, as
 * the system starts them, against the backend stand-in and its seed. Prints what the first screen
 * shows and saves a screenshot to phone/target/phone-start.png. Not a test: surefire runs it only
 * when named with -Dtest.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartPhoneApp {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        // useUnmergedTree together with unlimited depth prints every semantics node, not only the
        // merged ones.
        println(compose.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
        val view = compose.activity.window.decorView
        // The NATIVE graphics mode lets view.draw render real pixels; the width and height follow
        // from the 411x891 dp qualifier.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and PNG is lossless, so the quality value
        // of 100 has no effect.
        File("target/phone-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${File("target/phone-start.png").absolutePath}")
    }

    companion object {
        private lateinit var backend: StubBackend

        @BeforeClass @JvmStatic fun startBackend() { backend = Device.backend() }

        @AfterClass @JvmStatic fun stopBackend() = backend.stop()
    }
}
