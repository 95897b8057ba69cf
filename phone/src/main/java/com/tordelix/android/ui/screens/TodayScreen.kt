/*
 * Renders the day's time-clock screen: it loads the signed-in user's profile, the org's photo
 * rule, today's punches and the latest punch kind into Compose state, then lets the user clock in
 * or out, start and end rest or lunch breaks, and file a manual-override punch. Break punches, and
 * clock punches when no photo is required, go through logEvent. logEvent attaches location and
 * battery readings, inserts the event or puts it on the offline queue, keeps the shift foreground
 * service in step and reloads state through refresh. When a photo is needed or offered, a chooser
 * dialog sends the user to the camera or the media picker. The result lands in photoBitmap or
 * photoUri, and pendingPunchKind decides whether submitClockPhoto or submitManualOverride uploads
 * it to the clock-photos bucket first. The loading flag blocks punch taps until the first refresh
 * finishes.
 */
package com.tordelix.android.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.Coffee
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.tordelix.android.offline.OfflinePunchQueue
import com.tordelix.android.shift.ShiftForegroundService
import com.tordelix.android.ui.Connectivity
import com.tordelix.android.ui.ConnectivityRibbon
import com.tordelix.core.model.TimeEvent
import com.tordelix.core.repository.OrgSettingsRepository
import com.tordelix.core.repository.SiteResolver
import com.tordelix.core.repository.TimeEventRepository
import com.tordelix.core.repository.UserRepository
import com.tordelix.core.supabase.DealerSupabase
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.storage.storage
import java.io.ByteArrayOutputStream
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Composable
fun TodayScreen(onOpenJob: () -> Unit = {}) {
    val ctx = LocalContext.current
    // Repositories and the queue are remembered, so recomposition reuses one instance for as long
    // as the screen stays in the composition.
    val timeRepo = remember { TimeEventRepository() }
    val userRepo = remember { UserRepository() }
    val orgSettingsRepo = remember { OrgSettingsRepository() }
    val queue = remember { OfflinePunchQueue.from(ctx) }
    val scope = rememberCoroutineScope()

    // These flags mirror the profile and the latest punch kind; refresh is the only place that
    // sets them.
    var isFlatRate by remember { mutableStateOf(false) }
    var clockedIn by remember { mutableStateOf(false) }
    var onRestBreak by remember { mutableStateOf(false) }
    var onLunch by remember { mutableStateOf(false) }
    // Starts true and is only ever set false, in refresh's finally block. Punch buttons therefore
    // ignore taps until the first load ends, even when that load fails or returns early for a
    // signed-out user.
    var loading by remember { mutableStateOf(true) }
    var todayEvents by remember { mutableStateOf<List<TimeEvent>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    // Both come from the profile in refresh; logEvent and submitManualOverride refuse to write
    // without orgId and report Missing org.
    var siteId by remember { mutableStateOf<String?>(null) }
    var orgId by remember { mutableStateOf<String?>(null) }
    // Whether this org requires a photo on every clock-in/out.
    var requireClockPhoto by remember { mutableStateOf(false) }
    // Which clock punch the photo chooser is capturing for (null = manual override).
    var pendingPunchKind by remember { mutableStateOf<String?>(null) }
    // Punches queued offline, observed from the queue so the badge stays live.
    val pendingCount by queue.pendingCount().collectAsState(initial = 0)

    // The result is ignored because currentLocation checks the permission on every call; a denied
    // location permission only means punches carry no coordinates.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { }

    // Photo chooser state, and any captured/picked photo carried into the
    // submitted punch.
    var photoChooserOpen by remember { mutableStateOf(false) }
    // At most one of these is set at a time: each launcher clears the other, so encodePunchPhoto
    // reads the newest source. Both are cleared after a successful upload.
    var photoBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var photoUri by remember { mutableStateOf<Uri?>(null) }

    // Reloads all screen state from the backend. A signed-out user returns at once, and the
    // finally block still clears loading. Any exception becomes the error text.
    suspend fun refresh() {
        try {
            val uid = DealerSupabase.client.auth.currentUserOrNull()?.id ?: return
            Connectivity.track {
                val me = userRepo.me()
                siteId = me?.defaultSiteId
                orgId = me?.orgId
                // Flat-rate techs get an "open a job" shortcut.
                isFlatRate = me?.isFlatRate == true
                // Read the org's require-photo flag once per load.
                requireClockPhoto = me?.orgId?.let { orgSettingsRepo.load(it)?.requireClockPhoto } ?: false
                // The day starts at local midnight, sent as a UTC timestamp.
                val today = OffsetDateTime.now()
                    .withHour(0).withMinute(0).withSecond(0).withNano(0)
                    .withOffsetSameInstant(ZoneOffset.UTC).toString()
                // Worked example: on a device at UTC+02:00, local midnight 00:00+02:00 is sent as
                // 22:00Z of the previous day, so the query covers events from that instant on.
                todayEvents = timeRepo.todayFor(uid, today)
                // No punch at all counts as clocked out. Any other kind, including break_end,
                // lunch_end or manual_override, leaves clockedIn true. break_start additionally
                // sets onRestBreak and lunch_start sets onLunch, so at most one break flag is ever
                // true.
                val kind = timeRepo.latestStateKind(uid) ?: "clock_out"
                clockedIn = kind != "clock_out" && kind != "auto_clock_out"
                onRestBreak = kind == "break_start"
                onLunch = kind == "lunch_start"
            }
        } catch (t: Throwable) {
            // The message replaces any earlier error and stays shown until a successful insert in
            // logEvent clears it.
            error = t.message
        } finally {
            loading = false
        }
    }

    // Manual override: upload an optional in-app photo to the `clock-photos`
    // storage bucket, store its path in the event's metadata.photo_path, then
    // write a "manual_override" event. A failed upload aborts the punch and
    // surfaces in `error`.
    suspend fun submitManualOverride() {
        // A signed-out user is a silent no-op; a missing org is reported, and nothing is uploaded
        // or written.
        val uid = DealerSupabase.client.auth.currentUserOrNull()?.id ?: return
        val org = orgId ?: run { error = "Missing org"; return }
        try {
            // Location and battery are read before the photo work. Either may be null, and the
            // punch is still written without it.
            val location = currentLocation(ctx)
            val battery = currentBatteryLevel(ctx)
            // The profile is fetched again because SiteResolver needs the full user object. When
            // the profile is null or resolution yields nothing, the siteId stored by refresh is
            // used.
            val user = userRepo.me()
            val resolvedSite = user?.let {
                // The destructuring keeps latitude and longitude for the resolver and drops the
                // accuracy.
                SiteResolver.resolve(it, location?.let { (lat, lng, _) -> lat to lng })
            } ?: siteId

            // Null when no photo was taken or chosen, or when the picked image could not be
            // decoded; in that case nothing is uploaded and metadata stays null.
            val manualPhoto = encodePunchPhoto(ctx, photoBitmap, photoUri)
            val path = manualPhoto?.let { bytes ->
                val photoPath = "${uid}/${UUID.randomUUID()}.jpg"
                DealerSupabase.client.storage.from("clock-photos").upload(photoPath, bytes, false)
                photoPath
            }
            val metadata = path?.let {
                buildJsonObject { put("photo_path", it) }
            }
            val event = TimeEvent(
                orgId = org,
                userId = uid,
                siteId = resolvedSite,
                kind = "manual_override",
                source = "app_manual",
                lat = location?.first,
                lng = location?.second,
                accuracyM = location?.third,
                batteryPct = battery,
                appVersion = "1.0.3",
                metadata = metadata,
            )
            // Here a failed insert is not queued, as it is in logEvent. The exception goes to
            // error, and the photo state is kept.
            timeRepo.insert(event)
            // Photo state is cleared only after the insert succeeds, and then the screen reloads.
            photoBitmap = null
            photoUri = null
            refresh()
        } catch (t: Throwable) {
            // Profile, upload or insert failures all end here. A failed upload means no event is
            // written.
            error = t.message
        }
    }

    /**
     * Insert a punch, or durably enqueue it when the insert fails so no punch
     * is lost offline.
     *
     * [photoPath] is the uploaded clock photo's storage path; when null the
     * event is written without it.
     */
    suspend fun logEvent(
        kind: String,
        photoPath: String? = null,
    ) {
        // Same guards as the manual override: a signed-out user returns silently, and a missing
        // org sets error before anything is read or written.
        val uid = DealerSupabase.client.auth.currentUserOrNull()?.id ?: return
        val org = orgId ?: run { error = "Missing org"; return }
        val loc = currentLocation(ctx)
        val battery = currentBatteryLevel(ctx)

        // Only submitClockPhoto passes photoPath, so break, lunch and photo-free clock punches
        // carry null metadata.
        val metadata = photoPath?.let {
            buildJsonObject { put("photo_path", it) }
        }

        // siteId here is the profile default captured by refresh; unlike the manual override, it
        // is not resolved from the location.
        val event = TimeEvent(
            orgId = org,
            userId = uid,
            siteId = siteId,
            kind = kind,
            // Source for a typed in-app punch.
            source = "app_manual",
            lat = loc?.first,
            lng = loc?.second,
            accuracyM = loc?.third,
            batteryPct = battery,
            appVersion = "1.0.3",
            metadata = metadata,
        )

        try {
            timeRepo.insert(event)
            // A successful insert also clears any earlier error message.
            error = null
        } catch (t: Throwable) {
            // Insert failed: queue it durably for a later sync.
            queue.enqueue(ctx, event)
        }

        // Keep the shift foreground service in step with the shift: start it
        // on a clock-in, stop it on a clock-out.
        if (kind == "clock_in") ShiftForegroundService.start(ctx)
        else if (kind == "clock_out") ShiftForegroundService.stop(ctx)

        // Runs after either outcome. refresh reads from the repository, not the queue, so the
        // state shown is the backend's latest punch.
        refresh()
    }

    // Clock punch after the photo chooser: encode the taken/chosen image,
    // upload it to `clock-photos`, then log the punch with its storage path.
    suspend fun submitClockPhoto(kind: String) {
        // A signed-out user returns before any encoding or upload happens.
        val uid = DealerSupabase.client.auth.currentUserOrNull()?.id ?: return

        try {
            val clockPhoto = encodePunchPhoto(ctx, photoBitmap, photoUri)
            // No decodable image: the punch does not land.
            if (clockPhoto == null) {
                error = "A photo is required to clock " +
                    (if (kind == "clock_in") "in" else "out") + "."
                // pendingPunchKind was already cleared by the launcher, so the user must tap the
                // clock button again to retry.
                return
            }
            val photoPathFull = "${uid}/${UUID.randomUUID()}.jpg"
            // The photo is uploaded before the punch is logged. If the upload throws, logEvent
            // never runs, the error is shown and the photo state is kept.
            DealerSupabase.client.storage.from("clock-photos")
                .upload(photoPathFull, clockPhoto, false)
            // Cleared before logging, so a later manual override cannot pick up this image.
            photoBitmap = null
            photoUri = null
            logEvent(kind, photoPath = photoPathFull)
        } catch (t: Throwable) {
            error = t.message
        }
    }

    // The camera preview capture returns a Bitmap, or null when the user cancels.
    val takePhotoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicturePreview(),
    ) { bitmap ->
        if (bitmap != null) {
            photoBitmap = bitmap
            photoUri = null
            // The kind is copied out before the state is cleared because the coroutine runs after
            // this callback returns. A null kind means the chooser was opened by the manual
            // override.
            val punch = pendingPunchKind
            pendingPunchKind = null
            scope.launch {
                if (punch != null) submitClockPhoto(punch) else submitManualOverride()
            }
        } else {
            // Cancelling the camera drops the pending punch. No event is written, even for a
            // manual override.
            pendingPunchKind = null
        }
    }

    // The media picker returns a content Uri, or null when cancelled. Routing matches the camera
    // path.
    val pickPhotoLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) {
            photoUri = uri
            photoBitmap = null
            val punch = pendingPunchKind
            pendingPunchKind = null
            scope.launch {
                if (punch != null) submitClockPhoto(punch) else submitManualOverride()
            }
        } else {
            pendingPunchKind = null
        }
    }

    // Runs once when the screen enters the composition. It requests permissions, schedules the
    // queue's background sync and then performs the first load.
    LaunchedEffect(Unit) {
        val perms = buildList {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
            // POST_NOTIFICATIONS is a runtime permission only from Android 13, so it is requested
            // only on those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        // launch does not wait for the user's answer, so the first refresh may run before location
        // is granted.
        permissionLauncher.launch(perms.toTypedArray())
        // Register the offline queue's background sync.
        OfflinePunchQueue.schedule(ctx)
        refresh()
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Today", modifier = Modifier.align(Alignment.Start), style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp))

        // Connectivity state is always visible.
        ConnectivityRibbon()
        // The badge is shown only while the queue holds at least one punch; the count updates live
        // from the flow.
        if (pendingCount > 0) {
            PendingSyncBadge(count = pendingCount)
            Spacer(Modifier.height(8.dp))
        }

        StatusCard(clockedIn = clockedIn, onRestBreak = onRestBreak, onLunch = onLunch)
        Spacer(Modifier.height(16.dp))

        // The clock button toggles between clock_in and clock_out based on the last refreshed
        // state. Taps made during loading are dropped.
        Button(
            onClick = {
                if (loading) return@Button
                val kind = if (clockedIn) "clock_out" else "clock_in"
                if (requireClockPhoto) {
                    // The org requires a photo for every clock-in/out:
                    // open the photo chooser and capture before punching.
                    pendingPunchKind = kind
                    photoChooserOpen = true
                } else {
                    // Without the photo rule, the punch is logged directly with no photo metadata.
                    scope.launch { logEvent(kind) }
                }
            },
            modifier = Modifier.fillMaxWidth().height(56.dp),
        ) {
            Text(if (clockedIn) "Clock out" else "Clock in")
        }
        // The hint mirrors the button: when clocked in, the next punch is a clock-out.
        if (requireClockPhoto) {
            Spacer(Modifier.height(6.dp))
            Text(
                "A photo is required to clock ${if (clockedIn) "out" else "in"}.",
                modifier = Modifier.align(Alignment.Start),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Rest and lunch breaks, only while on shift.
        if (clockedIn) {
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The rest button toggles break_start and break_end. It is disabled during lunch,
                // and the lunch button is disabled during a rest break, so this screen never opens
                // both at once.
                FilledTonalButton(
                    onClick = {
                        if (loading) return@FilledTonalButton
                        val kind = if (onRestBreak) "break_end" else "break_start"
                        scope.launch { logEvent(kind) }
                    },
                    enabled = !onLunch,
                    modifier = Modifier.weight(1f).height(52.dp),
                ) {
                    Icon(Icons.Filled.Coffee, contentDescription = null)
                    Spacer(Modifier.width(6.dp))
                    Text(if (onRestBreak) "End break" else "Rest break")
                }
                // The lunch button toggles lunch_start and lunch_end in the same way and ignores
                // taps during loading.
                FilledTonalButton(
                    onClick = {
                        if (loading) return@FilledTonalButton
                        val kind = if (onLunch) "lunch_end" else "lunch_start"
                        scope.launch { logEvent(kind) }
                    },
                    enabled = !onRestBreak,
                    modifier = Modifier.weight(1f).height(52.dp),
                ) {
                    Icon(Icons.Filled.Restaurant, contentDescription = null)
                    Spacer(Modifier.width(6.dp))
                    Text(if (onLunch) "End lunch" else "Lunch")
                }
            }
        }

        // Manual override opens the photo chooser; a taken/chosen photo, or none
        // when skipped, is then submitted as a manual-override punch.
        Spacer(Modifier.height(16.dp))
        // Shown whether or not the user is on shift. pendingPunchKind stays null here, so a chosen
        // photo, or a skip, is routed to submitManualOverride.
        OutlinedButton(
            onClick = { photoChooserOpen = true },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Icon(Icons.Filled.AddAPhoto, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text("Manual override")
        }

        // Flat-rate tech: open a job from Today.
        if (isFlatRate) {
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = onOpenJob,
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) {
                Icon(Icons.Filled.Work, contentDescription = null)
                Spacer(Modifier.width(6.dp))
                Text("Open a job")
            }
        }

        // Photo method chooser, shared by clock punches (pendingPunchKind set)
        // and the manual override (pendingPunchKind null).
        if (photoChooserOpen) {
            // Captured when the dialog composes, so the title and the skip button both act on the
            // kind that opened the dialog.
            val punch = pendingPunchKind
            AlertDialog(
                onDismissRequest = {
                    photoChooserOpen = false
                    pendingPunchKind = null
                },
                title = {
                    Text(
                        when (punch) {
                            "clock_in" -> "Photo to clock in"
                            "clock_out" -> "Photo to clock out"
                            else -> "Add photo"
                        },
                    )
                },
                text = {
                    Text("Take a new photo or choose one from your library.")
                },
                confirmButton = {
                    TextButton(onClick = {
                        photoChooserOpen = false
                        takePhotoLauncher.launch(null)
                    }) { Text("Take photo") }
                },
                dismissButton = {
                    Row {
                        TextButton(onClick = {
                            photoChooserOpen = false
                            pickPhotoLauncher.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                            )
                        }) { Text("Choose from library") }
                        // Skipping a required clock photo abandons the clock punch; the manual
                        // override, whose photo is optional, is submitted without one.
                        TextButton(onClick = {
                            photoChooserOpen = false
                            pendingPunchKind = null
                            if (punch == null) scope.launch { submitManualOverride() }
                        }) { Text("No photo (skip)") }
                    }
                },
            )
        }

        Spacer(Modifier.height(20.dp))
        Text("Today's events", modifier = Modifier.align(Alignment.Start), style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))

        // During loading the list card is shown, even if empty, so the placeholder text appears
        // only after a load has finished.
        if (todayEvents.isEmpty() && !loading) {
            Text("No events yet today.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            TodayEventsCard(todayEvents, modifier = Modifier.fillMaxWidth())
        }

        if (error != null) {
            Spacer(Modifier.height(8.dp))
            // Shows the last message from refresh, the submit paths or the Missing org guard.
            Text("Error: $error", color = MaterialTheme.colorScheme.error)
        }
    }
}

/** Small banner shown when punches are waiting in the offline queue. */
@Composable
private fun PendingSyncBadge(count: Int) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.CloudSync, contentDescription = null)
            Spacer(Modifier.width(10.dp))
            // A count of 1 uses the singular sentence; any other count, such as 3, uses the plural
            // form.
            Text(
                if (count == 1) "1 punch waiting to sync — it'll upload when you're back online."
                else "$count punches waiting to sync — they'll upload when you're back online.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

@Composable
private fun StatusCard(clockedIn: Boolean, onRestBreak: Boolean, onLunch: Boolean) {
    // Break/lunch take precedence — the tech is still on the clock, just
    // flagged.
    val onBreakOrLunch = onRestBreak || onLunch
    // Both break kinds share the tertiary colour. Rest break is tested first in the texts, though
    // refresh never sets both flags.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = when {
                onBreakOrLunch -> MaterialTheme.colorScheme.tertiaryContainer
                clockedIn -> MaterialTheme.colorScheme.primaryContainer
                else -> MaterialTheme.colorScheme.surfaceVariant
            },
        ),
    ) {
        Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.Start) {
            Text(
                when {
                    onRestBreak -> "On rest break"
                    onLunch -> "At lunch"
                    clockedIn -> "Clocked in"
                    else -> "Clocked out"
                },
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                when {
                    onRestBreak -> "Paid rest break — still on the clock."
                    onLunch -> "Meal break — unpaid time."
                    clockedIn -> "Your shift is active."
                    else -> "You are not on shift."
                },
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/** Last known location as (latitude, longitude, accuracy), or null without permission or a fix. */
private suspend fun currentLocation(ctx: Context): Triple<Double, Double, Float>? {
    // Only fine location is checked; without it the function returns null before touching the
    // location provider.
    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED
    ) {
        return null
    }
    return try {
        // lastLocation is a cached fix and may be null when the device has none. await suspends
        // until the Play services task completes.
        val location: Location = LocationServices.getFusedLocationProviderClient(ctx)
            .lastLocation.await() ?: return null
        Triple(location.latitude, location.longitude, location.accuracy)
    } catch (t: Throwable) {
        // Any failure, such as a thrown security or services error, becomes null, so punches are
        // never blocked by location.
        null
    }
}

/**
 * Reads the charge through BATTERY_PROPERTY_CAPACITY, a percentage, and passes it through
 * unchanged. It returns null only when the system service is not a BatteryManager.
 */
private fun currentBatteryLevel(ctx: Context): Int? {
    val manager = ctx.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager ?: return null
    return manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
}

/** JPEG bytes of the taken bitmap, or of the picked image at [uri]; null when there is none. */
private suspend fun encodePunchPhoto(ctx: Context, bitmap: Bitmap?, uri: Uri?): ByteArray? =
    withContext(Dispatchers.IO) {
        // The bitmap wins over the uri when both are set. A uri that cannot be opened or decoded
        // yields null, which callers treat as no photo.
        val source = bitmap
            ?: uri?.let { ctx.contentResolver.openInputStream(it)?.use { stream -> BitmapFactory.decodeStream(stream) } }
            ?: return@withContext null
        // Compresses to JPEG at quality 70. The stream decode and the compression both run on the
        // IO dispatcher.
        ByteArrayOutputStream().use { out ->
            source.compress(Bitmap.CompressFormat.JPEG, 70, out)
            out.toByteArray()
        }
    }
