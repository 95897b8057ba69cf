/*
 * Runs a kiosk PIN pad in Compose and sends a clock-in or clock-out punch through KioskRepository.
 * KioskScreen owns all state: the PIN, punch kind, loaded sites and chosen site, a busy flag, the
 * error text and the confirmation name. It hands display values and callbacks down to the
 * stateless PinDots, PinPad and KeyButton, and those callbacks feed KioskPinPad's press, backspace
 * and clear functions. On submit it captures the inputs, tries to get a location, calls repo.punch
 * in the screen's coroutine scope, then sets either the confirmation name or the error. A non-null
 * confirmation shows a full-screen overlay, and a keyed effect removes it after 2.5 seconds.
 */
package com.tordelix.android.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.tordelix.core.kiosk.KioskPinPad
import com.tordelix.core.kiosk.KioskPinState
import com.tordelix.core.kiosk.KioskRepository
import com.tordelix.core.model.DlSite
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Kiosk mode: employees enter their PIN on an on-screen pad to clock in or out.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KioskScreen(onExit: () -> Unit) {
    val ctx = LocalContext.current
    // The repository is remembered, so one instance serves every recomposition while the screen
    // stays in composition.
    val repo = remember { KioskRepository() }
    val scope = rememberCoroutineScope()

    // KioskPinState is never mutated in place. Each KioskPinPad call returns a new state that is
    // assigned here, and each assignment triggers recomposition.
    var pin by remember { mutableStateOf(KioskPinState()) }
    // The label, button text and overlay compare this string exactly against "clock_in", so any
    // other value reads as "out". The raw string is what repo.punch receives.
    var kind by remember { mutableStateOf("clock_in") } // clock_in | clock_out
    var sites by remember { mutableStateOf<List<DlSite>>(emptyList()) }
    // Null means "No site" and is sent as a null site to repo.punch.
    var siteId by remember { mutableStateOf<String?>(null) }
    var siteMenu by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the name shown in the overlay. Non-null means the overlay covers the pad.
    var confirm by remember { mutableStateOf<String?>(null) }

    // Keying the effect on Unit loads sites once on entry. A failure is dropped and the list stays
    // empty, which hides the site picker entirely.
    LaunchedEffect(Unit) {
        runCatching { repo.listSites() }.onSuccess { sites = it }
    }

    // Auto-dismiss the confirmation after a short delay.
    LaunchedEffect(confirm) {
        // The effect restarts whenever confirm changes. A new name arriving mid-delay cancels the
        // old timer and starts a fresh 2500 ms. Setting confirm to null relaunches the effect,
        // which then does nothing.
        if (confirm != null) {
            delay(2500)
            confirm = null
        }
    }

    fun submit() {
        // The submit button is also disabled under these conditions, but busy is set synchronously
        // below. A second tap that lands before recomposition therefore returns here instead of
        // sending a duplicate punch.
        if (busy || !pin.isSubmittable) return
        busy = true
        error = null
        // Captured before launching so key presses or a kind or site change during the request
        // cannot change the PIN, kind or site that is sent.
        val code = pin.pin
        val punchKind = kind
        val punchSite = siteId
        scope.launch {
            // Any failure while getting a location becomes null. The punch then goes out with null
            // latitude, longitude and accuracy rather than failing.
            val loc = runCatching { kioskLocation(ctx) }.getOrNull()
            val result = runCatching {
                repo.punch(code, punchKind, punchSite, loc?.first, loc?.second, loc?.third)
            }
            // busy is cleared before either branch runs, so the pad and button re-enable on
            // success and on failure alike.
            busy = false
            result
                .onSuccess {
                    // The PIN is cleared on both outcomes, so the next person always starts from
                    // an empty pad.
                    pin = KioskPinPad.clear(pin)
                    // When the response has no fullName, the overlay shows the fixed word
                    // "Recorded".
                    confirm = it.fullName ?: "Recorded"
                }
                .onFailure {
                    pin = KioskPinPad.clear(pin)
                    // The exception's own message is shown as-is. The "PIN not recognized" text
                    // appears only when the exception has no message.
                    error = it.message ?: "PIN not recognized"
                }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Kiosk") },
                actions = {
                    TextButton(onClick = onExit) { Text("Exit") }
                },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The column sits inside a Box so the confirmation overlay, drawn after it in the same
            // Box, layers over the whole form.
            Column(
                Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // ── Punch kind ─────────────────────────────────────────────────────────
                Text(
                    "Enter your PIN to clock ${if (kind == "clock_in") "in" else "out"}",
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(16.dp))
                SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                    SegmentedButton(
                        selected = kind == "clock_in",
                        onClick = { kind = "clock_in" },
                        shape = SegmentedButtonDefaults.itemShape(0, 2),
                    ) { Text("Clock In") }
                    SegmentedButton(
                        selected = kind == "clock_out",
                        onClick = { kind = "clock_out" },
                        shape = SegmentedButtonDefaults.itemShape(1, 2),
                    ) { Text("Clock Out") }
                }

                // ── Site picker ────────────────────────────────────────────────────────
                if (sites.isNotEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    ExposedDropdownMenuBox(
                        expanded = siteMenu,
                        onExpandedChange = { siteMenu = it },
                    ) {
                        OutlinedTextField(
                            value = sites.firstOrNull { it.id == siteId }?.name ?: "No site",
                            onValueChange = { },
                            readOnly = true,
                            label = { Text("Site") },
                            modifier = Modifier
                                .menuAnchor()
                                .fillMaxWidth(),
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(siteMenu) },
                        )
                        // Choosing any entry both sets siteId and closes the menu. Tapping outside
                        // only closes it.
                        ExposedDropdownMenu(
                            expanded = siteMenu,
                            onDismissRequest = { siteMenu = false },
                        ) {
                            // This extra first entry lets the user go back to no site after
                            // picking one.
                            DropdownMenuItem(
                                text = { Text("No site") },
                                onClick = { siteId = null; siteMenu = false },
                            )
                            sites.forEach { s ->
                                DropdownMenuItem(
                                    text = { Text(s.name) },
                                    onClick = { siteId = s.id; siteMenu = false },
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(20.dp))

                // ── PIN dots ───────────────────────────────────────────────────────────
                PinDots(filled = pin.maskLength, total = KioskPinPad.MAX_LEN)

                Spacer(Modifier.height(20.dp))

                // ── On-screen pad ──────────────────────────────────────────────────────
                PinPad(
                    enabled = !busy,
                    onDigit = { error = null; pin = KioskPinPad.press(pin, it) },
                    onBackspace = { pin = KioskPinPad.backspace(pin) },
                    onClear = { pin = KioskPinPad.clear(pin) },
                )

                Spacer(Modifier.height(16.dp))
                // The button's enabled flag mirrors the guard inside submit.
                Button(
                    onClick = { submit() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    enabled = pin.isSubmittable && !busy,
                ) {
                    // While a request is in flight, a spinner replaces the label.
                    if (busy) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                    } else {
                        Text(if (kind == "clock_in") "Clock In" else "Clock Out")
                    }
                }

                // The error stays visible until the next digit press or the next submit clears it.
                // Backspace and Clear leave it in place.
                error?.let {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }

            // ── Success confirmation overlay ───────────────────────────────────────────
            confirm?.let { name ->
                ConfirmationOverlay(name = name, kind = kind)
            }
        }
    }
}

@Composable
private fun PinDots(filled: Int, total: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // Draws total circles and fills the first filled of them. For example, filled = 2 colours
        // indices 0 and 1 primary and every later dot surfaceVariant.
        repeat(total) { i ->
            Box(
                modifier = Modifier
                    .size(16.dp)
                    .clip(CircleShape)
                    .then(Modifier),
                contentAlignment = Alignment.Center,
            ) {
                Surface(
                    modifier = Modifier.size(16.dp),
                    shape = CircleShape,
                    color = if (i < filled) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.surfaceVariant,
                ) {}
            }
        }
    }
}

@Composable
private fun PinPad(
    enabled: Boolean,
    onDigit: (Char) -> Unit,
    onBackspace: () -> Unit,
    onClear: () -> Unit,
) {
    // A fixed 4×3 grid. "C" and "<" are command tokens, and every other key is a one-character
    // digit.
    val rows = listOf(
        listOf("1", "2", "3"),
        listOf("4", "5", "6"),
        listOf("7", "8", "9"),
        listOf("C", "0", "<"),
    )
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        rows.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                row.forEach { key ->
                    KeyButton(label = key, enabled = enabled) {
                        // Digit keys pass key[0], which works because each digit label is exactly
                        // one character.
                        when (key) {
                            "C" -> onClear()
                            "<" -> onBackspace()
                            else -> onDigit(key[0])
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun KeyButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    FilledTonalButton(
        onClick = onClick,
        modifier = Modifier.size(80.dp),
        enabled = enabled,
        shape = CircleShape,
        contentPadding = PaddingValues(0.dp),
    ) {
        // Command tokens get an icon or a word, while digits show their label in large type.
        when (label) {
            "<" -> Icon(Icons.AutoMirrored.Filled.Backspace, contentDescription = "Backspace")
            "C" -> Text("Clear", style = MaterialTheme.typography.labelLarge)
            else -> Text(label, fontSize = 28.sp, fontWeight = FontWeight.Medium)
        }
    }
}

@Composable
private fun ConfirmationOverlay(name: String, kind: String) {
    // Fills the whole parent Box and covers the pad until confirm returns to null.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.primaryContainer,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                Icons.Filled.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(96.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.height(20.dp))
            Text(
                name,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            // kind is read from the current screen state when the overlay draws, not from the
            // value captured at submit.
            Text(
                if (kind == "clock_in") "Clocked in" else "Clocked out",
                style = MaterialTheme.typography.titleLarge,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Best-effort one-shot location. Returns null when the fine location permission is not granted
 * or no fix is available; the punch is still submitted.
 */
private suspend fun kioskLocation(ctx: Context): Triple<Double, Double, Float>? {
    val fine = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
    // Only fine location permission is checked. Without it, no location request is made at all.
    if (fine != PackageManager.PERMISSION_GRANTED) return null
    return runCatching {
        // Any exception from the client or from await is caught by the runCatching, which yields
        // null.
        val client = LocationServices.getFusedLocationProviderClient(ctx)
        // Requests a fresh high-accuracy fix with no cancellation token. If that returns null, it
        // falls back to the last known location.
        @Suppress("MissingPermission")
        val loc = client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null).await()
            ?: @Suppress("MissingPermission") client.lastLocation.await()
        // Location accuracy is in metres, so the triple is latitude, longitude and accuracy
        // radius.
        if (loc != null) Triple(loc.latitude, loc.longitude, loc.accuracy) else null
    }.getOrNull()
}
