/*
 * Builds the watch app's Compose UI and its shared widgets. MainWearActivity hosts WearRoot, which
 * creates one WearPhoneSync and collects its watch-state flow into a snapshot and a hydrated flag.
 * It passes these, with a coroutine scope, to WearRootContent inside a themed Scaffold. The file
 * also defines reusable pieces: a centred title-and-subtitle message, a car image with a
 * connection dot, a glowing status badge, and a drag slider that calls back when released past 85%
 * of its track.
 */
package com.tordelix.wear

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material.Colors
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Scaffold
import androidx.wear.compose.material.Text
import androidx.wear.compose.material.TimeText

import com.tordelix.wear.sync.WatchSnapshot
import com.tordelix.wear.sync.WearPhoneSync

import kotlinx.coroutines.launch

/**
 * Maps the WearChrome tokens onto Wear Material theme slots; WearRoot applies it so Text and
 * Scaffold defaults pick up these colours.
 */
private val WearColors = Colors(
    primary = WearChrome.Steel,
    primaryVariant = WearChrome.ChromeDark,
    secondary = WearChrome.ChromeMid,
    secondaryVariant = WearChrome.ChromeDark,
    background = WearChrome.Background,
    surface = WearChrome.Card,
    error = Color(0xFFB91C1C),
    onPrimary = Color.White,
    onSecondary = Color.White,
    onBackground = WearChrome.Text,
    onSurface = WearChrome.Text,
    onSurfaceVariant = WearChrome.Dim,
    onError = Color.White,
)

class MainWearActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { WearRoot() }
    }
}

@Composable
fun WearRoot() {
    val context = LocalContext.current
    // remember keeps a single WearPhoneSync across recompositions, built from the context captured
    // on first composition.
    val sync = remember { WearPhoneSync(context) }
    val scope = rememberCoroutineScope()
    // Placeholder until the first real snapshot arrives. The hydrated check keeps its false flags
    // from showing "Phone offline".
    val snap = remember { mutableStateOf(WatchSnapshot(false, false, false, null)) }
    val hydrated = remember { mutableStateOf(false) }

    // Keyed on Unit, so collection starts once when WearRoot enters composition and is cancelled
    // when it leaves; each emission replaces the snapshot and sets hydrated, which nothing here
    // resets to false.
    LaunchedEffect(Unit) {
        sync.observeWatchState().collect {
            snap.value = it
            hydrated.value = true
        }
    }

    MaterialTheme(colors = WearColors) {
        Scaffold(
            timeText = { TimeText() },
        ) {
            // WearRootContent returns a composable lambda that is invoked at once; the state
            // holders themselves are passed, so the content reads current values on each
            // recomposition.
            WearRootContent(scope, sync, snap, hydrated)()
        }
    }
}

/**
 * Status screen: a serif title above a smaller sans-serif body line,
 * both centred.
 */
@Composable
internal fun ConnectionMessage(title: String, subtitle: String) {
    Column(
        modifier = Modifier
            .padding(horizontal = 22.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            color = WearChrome.Text,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Serif,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(2.dp))
        Text(
            text = subtitle,
            color = WearChrome.Dim,
            fontSize = 11.sp,
            fontFamily = FontFamily.SansSerif,
            textAlign = TextAlign.Center,
            lineHeight = 14.sp,
        )
    }
}

@Composable
internal fun CarLogoWithStatus(connected: Boolean) {
    // The dot uses Success when connected and ChromeDeep otherwise; the image stays unchanged in
    // both states.
    val status = if (connected) WearChrome.Success else WearChrome.ChromeDeep
    Box(
        modifier = Modifier.size(width = 150.dp, height = 65.dp),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(R.drawable.tordelix_car),
            contentDescription = "TordeLix",
            modifier = Modifier.size(width = 150.dp, height = 65.dp),
        )
        // BiasAlignment(0f, 0.5f) centres the 7dp dot horizontally and places it halfway between
        // the centre and the bottom edge: its top sits at (65 - 7) / 2 × 1.5 = 43.5dp, about
        // 14.5dp below the box centre.
        Box(
            modifier = Modifier
                .align(BiasAlignment(0f, 0.5f))
                .size(7.dp)
                .clip(CircleShape)
                .background(status),
        )
    }
}

@Composable
private fun StatusBadge(ok: Boolean) {
    // The same colour feeds both the gradient and the border, so the outline stays solid while the
    // fill fades.
    val background = if (ok) WearChrome.Success else WearChrome.ChromeDark
    Box(
        modifier = Modifier
            .size(13.dp)
            .clip(RoundedCornerShape(7.dp))
            .background(
                Brush.radialGradient(
                    colors = listOf(
                        background,
                        background.copy(alpha = 0f),
                    ),
                    radius = 32f,
                ),
            )
            .border(1.dp, background, RoundedCornerShape(7.dp)),
    )
}

/**
 * Slim chrome slide-to-confirm with a single arrow on a rounded thumb.
 * The label is serif and fades as the thumb slides over it.
 */
@Composable
internal fun SlideToConfirm(
    label: String,
    onConfirmed: () -> Unit,
) {
    val trackHeight = 46.dp
    val thumbSize = 40.dp
    val thumbInset = 3.dp
    // The fraction of full travel the thumb must reach on release for the slide to count as
    // confirmed.
    val confirmThreshold = 0.85f
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // Holds the thumb's horizontal offset in pixels; 0 is the resting position at the left end.
    val thumbX = remember { Animatable(0f) }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth(0.78f)
            .height(trackHeight)
            .clip(RoundedCornerShape(trackHeight / 2))
            .background(WearChrome.Pill)
            .border(1.dp, WearChrome.ChromeDark, RoundedCornerShape(trackHeight / 2)),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colorStops = arrayOf(
                            0f to Color(0x66FFFFFF),
                            0.45f to Color(0x00FFFFFF),
                            1f to Color(0x22000000),
                        ),
                    ),
                    RoundedCornerShape(trackHeight / 2),
                ),
        )

        // This is the thumb's travel range in pixels: the track width less the thumb and the inset
        // on both sides. For example, a 150dp track gives 150 - 40 - 6 = 104dp, which is 208px at
        // density 2.
        val maxX = with(density) { (maxWidth - thumbSize - thumbInset * 2).toPx() }
        // The label fades 1.6 times faster than the thumb moves, so it is fully hidden at 1 / 1.6
        // = 62.5% of travel. At 25% of travel, alpha is 1 - 0.25 × 1.6 = 0.6.
        val labelAlpha = (1f - (thumbX.value / maxX).coerceIn(0f, 1f) * 1.6f).coerceIn(0f, 1f)
        Text(
            text = label,
            modifier = Modifier
                .align(Alignment.Center)
                .alpha(labelAlpha)
                .padding(start = thumbSize, end = thumbInset),
            color = WearChrome.ChromeDeep,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Serif,
            letterSpacing = 0.6.sp,
            maxLines = 1,
        )

        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(thumbInset)
                .offset { IntOffset(thumbX.value.toInt(), 0) }
                .size(thumbSize)
                .clip(CircleShape)
                .background(WearChrome.ThumbFill)
                .border(1.dp, WearChrome.ChromeDark, CircleShape)
                .pointerInput(maxX) {
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        // Each horizontal delta is added to the current offset and clamped to [0,
                        // maxX]; snapTo is a suspend call, so it is launched in the composition
                        // scope from the non-suspending drag callback.
                        drag(down.id) { change ->
                            val next = (thumbX.value + change.positionChange().x)
                                .coerceIn(0f, maxX)
                            scope.launch { thumbX.snapTo(next) }
                            change.consume()
                        }
                        // Runs once the finger lifts or the drag ends. With maxX of 208px, the
                        // release must be at 176.8px or more. Both branches spring the thumb back
                        // to 0, but onConfirmed is called only past the threshold, right after the
                        // return animation starts.
                        if (thumbX.value >= maxX * confirmThreshold) {
                            scope.launch { thumbX.animateTo(0f) }
                            onConfirmed()
                        } else {
                            scope.launch { thumbX.animateTo(0f) }
                        }
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // The arrow glyph is drawn as serif text, centred on the thumb.
            Text(
                text = "\u203a",
                color = WearChrome.ChromeDeep,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif,
            )
        }
    }
}
