package com.tordelix.android.geofence

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.tordelix.android.DealerApp
import com.tordelix.android.R
import com.tordelix.android.offline.OfflinePunchQueue
import com.tordelix.core.geo.GeofenceDecision
import com.tordelix.core.geo.ZoneSpec
import com.tordelix.core.model.TimeEvent
import com.tordelix.core.repository.TimeEventRepository
import com.tordelix.core.repository.UserRepository
import com.tordelix.core.supabase.DealerSupabase
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Receives geofence transitions from Google Play Services, debounces with the
 * shared [GeofenceDecision] state machine, and writes the resulting punch
 * directly to Supabase via [TimeEventRepository], falling back to
 * [OfflinePunchQueue] when the insert fails.
 *
 * The work runs on [Dispatchers.Default] while the receiver's PendingResult
 * keeps the broadcast alive.
 *
 * Anchor priority (decided in [currentLocation]):
 *   1. Fresh fix via FusedLocationProviderClient.getCurrentLocation.
 *   2. Last known location.
 *   3. Skip - no punch without a fix.
 */
class GeofenceBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        val event = GeofencingEvent.fromIntent(intent) ?: return
        if (event.hasError()) {
            Log.w(TAG, "geofence error ${event.errorCode}")
            return
        }
        val triggering = event.triggeringGeofences ?: return
        if (triggering.isEmpty()) return

        // goAsync() keeps the broadcast alive after onReceive returns so the coroutine can finish
        // its network work; every call must be matched by pending.finish(), which the finally
        // below guarantees.
        val pending = goAsync()
        // The pending result is finished once handling is done, whatever the outcome.
        CoroutineScope(Dispatchers.Default).launch {
            try {
                handle(ctx, triggering.map { it.requestId })
            } catch (t: Throwable) {
                Log.e(TAG, "receiver failed", t)
            } finally {
                pending.finish()
            }
        }
    }

    private suspend fun handle(ctx: Context, triggeredIds: List<String>) {
        // Checked before any zone or location work; without the FINE grant the event is dropped
        // and zone state is left unchanged.
        if (!hasFineLocation(ctx)) {
            Log.w(TAG, "no location permission; skipping")
            return
        }
        val zonesById = ZoneCache.load(ctx).associateBy { it.id }
        // Request ids are matched against cached zone ids; ids with no cached zone are dropped
        // silently.
        val zones = triggeredIds.mapNotNull { zonesById[it] }
        if (zones.isEmpty()) return

        // A single fix anchors every triggered zone; without one, nothing is classified, stored or
        // punched, and pending timers stay as they were.
        val anchor = currentLocation(ctx) ?: return
        val lat = anchor.latitude
        val lng = anchor.longitude
        val store = ZoneStateStore(ctx)
        // One timestamp is shared by every zone in this broadcast, so dwell timers armed together
        // compare against the same clock.
        val now = System.currentTimeMillis()

        for (zone in zones) {
            val observed = GeofenceDecision.classify(lat, lng, zone)
            val stored = store.state(zone.id).toDecisionZone()
            val pendingTarget = store.pendingState(zone.id)?.toDecisionZone()
            val pendingSince = store.pendingSince(zone.id)
            val transition = GeofenceDecision.step(
                observed,
                stored,
                pendingTarget,
                pendingSince,
                now,
                zone.enterDwellS,
                zone.exitDwellS,
            )
            // Waiting leaves the armed timer and stored state untouched until a later event
            // decides the outcome.
            when (transition) {
                is GeofenceDecision.Transition.NoChange -> {
                    // Target matches the stored state - drop any armed
                    // timer for this zone.
                    store.clearPending(zone.id)
                }

                is GeofenceDecision.Transition.StartPending -> {
                    // The pending start time comes from the transition, not from now, so the dwell
                    // is measured from when GeofenceDecision says it began.
                    store.setPending(zone.id, transition.target.toStoreState(), transition.sinceMs)
                }

                is GeofenceDecision.Transition.Waiting -> Unit

                is GeofenceDecision.Transition.Commit -> {
                    // commit() returns true when there was nothing to punch or the clock-out was
                    // suppressed, not just when a row was written, so "committed" means the
                    // transition needs no further retry.
                    val committed = commit(ctx, zone, transition.from, transition.to, anchor, transition.dwellObservedS)
                    // Only advance stored state when the event was captured.
                    // If commit() bailed (no authenticated user, missing org,
                    // insert and enqueue both failed), keep the stored state
                    // so a later event can fire the punch again.
                    if (committed) {
                        // Stored state advances only here, after the punch was written, queued or
                        // judged unnecessary.
                        store.setState(zone.id, transition.to.toStoreState())
                    } else {
                        Log.w(TAG, "punch not captured for zone ${zone.id}; keeping state for retry")
                    }
                }
            }
        }
    }

    /**
     * Build the time_events row and POST it directly.
     *
     * Returns `true` if the row landed in Supabase, if it was enqueued to
     * [OfflinePunchQueue] for replay, or if there was nothing to punch
     * (no clock event, or the clock-out was suppressed). Returns `false`
     * when there is no authenticated user, no org id, or the live insert
     * AND offline enqueue both fail. The caller in [handle] uses the
     * return value to decide whether to advance stored state.
     *
     * auto_clock_out first goes through [shouldSuppressClockOut].
     */
    private suspend fun commit(
        ctx: Context,
        zone: ZoneSpec,
        oldState: GeofenceDecision.Zone,
        newState: GeofenceDecision.Zone,
        loc: Location,
        dwellObservedS: Long,
    ): Boolean {
        val eventType = GeofenceDecision.clockEvent(oldState, newState)
            ?: return true // nothing to do; treat as committed so state advances

        val userId = DealerSupabase.client.auth.currentUserOrNull()?.id
        if (userId == null) {
            Log.w(TAG, "no authenticated user; deferring punch")
            return false
        }
        // Resolve the org id from the profile and cache it; if the lookup
        // fails or yields nothing, fall back to the cached value. Without
        // an org id we can't insert OR enqueue, so the transition is held back.
        val orgId = runCatching { UserRepository().me()?.orgId?.also { OrgCache.save(ctx, it) } }
            .getOrElse {
                Log.w(TAG, "profile lookup failed; falling back to cached org id", it)
                null
            }
            ?: OrgCache.load(ctx)
        if (orgId == null) {
            Log.w(TAG, "no org id (profile unreachable and cache empty); deferring punch")
            return false
        }
        // Server-side clock_out suppression (only for auto_clock_out). If
        // the check errors, the punch goes through.
        if (eventType == "auto_clock_out" && shouldSuppressClockOut(userId, loc)) {
            Log.i(TAG, "auto_clock_out suppressed by server check")
            return true
        }

        val event = TimeEvent(
            null,
            orgId,
            userId,
            zone.siteId,
            zone.id,
            eventType,
            "app_auto",
            loc.latitude,
            loc.longitude,
            loc.accuracy,
            null,
            "1.0.3",
        )
        // The notification is posted only after insert returns; if insert throws, the notification
        // is posted from the offline branch instead, after a successful enqueue.
        return runCatching {
            TimeEventRepository().insert(event)
            postNotification(ctx, eventType, zone.name)
        }
            .fold(
                onSuccess = { true },
                onFailure = { err ->
                    // Live insert failed: enqueue to the offline queue for
                    // replay. Only return true if the enqueue itself
                    // succeeds; otherwise report false so the caller holds
                    // the transition back.
                    runCatching {
                        OfflinePunchQueue.from(ctx).enqueue(ctx, event)
                        Log.i(TAG, "auto $eventType queued offline for replay", err)
                        postNotification(ctx, eventType, zone.name)
                    }
                        .fold(
                            onSuccess = { true },
                            onFailure = { enqueueErr ->
                                Log.e(TAG, "auto event insert AND offline enqueue failed", enqueueErr)
                                false
                            },
                        )
                },
            )
    }

    /**
     * The property names are serialized as the JSON keys of the RPC call, so they must match the
     * parameter names of should_suppress_clock_out.
     */
    @Serializable
    private data class SuppressParams(
        val p_user_id: String,
        val p_lat: Double,
        val p_lng: Double,
    )

    @Serializable
    private data class SuppressRow(val decision: String)

    /**
     * Calls `should_suppress_clock_out(p_user_id, p_lat, p_lng)`. Returns
     * `true` only when the server says "suppress" - every other path
     * (network error, RPC mismatch, any other decision) lets the
     * clock-out through.
     */
    private suspend fun shouldSuppressClockOut(userId: String, loc: Location): Boolean =
        runCatching {
            val row = DealerSupabase.client.postgrest
                .rpc(
                    "should_suppress_clock_out",
                    Json.encodeToJsonElement(
                        SuppressParams(
                            p_user_id = userId,
                            p_lat = loc.latitude,
                            p_lng = loc.longitude,
                        ),
                    ).jsonObject,
                )
                .decodeList<SuppressRow>()
                .firstOrNull()
            /**
             * An empty RPC result gives a null row and counts as "don't suppress", the same as any
             * decision other than "suppress".
             */
            row?.decision == "suppress"
        }.getOrElse {
            Log.w(TAG, "suppress check failed (will fire): $it")
            false
        }

    /**
     * Tries a fresh high-accuracy fix first and falls back to the last
     * known location. Returns null if neither is available or the lookup fails.
     */
    private suspend fun currentLocation(ctx: Context): Location? {
        val client = LocationServices.getFusedLocationProviderClient(ctx)
        return runCatching {
            // getCurrentLocation can complete with null when no fresh fix is available; the last
            // known location is then used. Any failure from either task yields null, and the
            // caller skips the event.
            client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null).await()
                ?: client.lastLocation.await()
        }.getOrNull()
    }

    /** Geofence handling needs the FINE location grant. */
    private fun hasFineLocation(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun postNotification(ctx: Context, kind: String, zoneName: String) {
        val title: String
        val body: String
        // Any kind other than auto_clock_in gets the clock-out wording.
        when (kind) {
            "auto_clock_in" -> {
                title = "Clocked in"
                body = "Welcome to $zoneName. You're on the clock."
            }
            else -> {
                title = "Clocked out"
                body = "You've left $zoneName. You're off the clock."
            }
        }
        val tap = androidx.core.app.NotificationCompat.Builder(ctx, DealerApp.CH_GEOFENCE)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(R.drawable.ic_stat_shift)
            .setPriority(androidx.core.app.NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(androidx.core.app.NotificationCompat.CATEGORY_STATUS)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    ctx,
                    kind.hashCode(),
                    Intent(ctx, com.tordelix.android.MainActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    },
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .build()
        try {
            // The notification id is also derived from the kind, so a new clock-in replaces an
            // earlier clock-in notification instead of stacking.
            NotificationManagerCompat.from(ctx).notify(kind.hashCode(), tap)
        } catch (e: SecurityException) {
            // notifications denied; quiet
        }
    }

    /**
     * This when is an expression over every state, so adding a state to either type stops
     * compiling until it is mapped here and below.
     */
    private fun ZoneStateStore.State.toDecisionZone(): GeofenceDecision.Zone = when (this) {
        ZoneStateStore.State.Unknown -> GeofenceDecision.Zone.Unknown
        ZoneStateStore.State.InsideEnter -> GeofenceDecision.Zone.InsideEnter
        ZoneStateStore.State.Between -> GeofenceDecision.Zone.Between
        ZoneStateStore.State.OutsideExit -> GeofenceDecision.Zone.OutsideExit
    }

    private fun GeofenceDecision.Zone.toStoreState(): ZoneStateStore.State = when (this) {
        GeofenceDecision.Zone.Unknown -> ZoneStateStore.State.Unknown
        GeofenceDecision.Zone.InsideEnter -> ZoneStateStore.State.InsideEnter
        GeofenceDecision.Zone.Between -> ZoneStateStore.State.Between
        GeofenceDecision.Zone.OutsideExit -> ZoneStateStore.State.OutsideExit
    }

    companion object {
        private const val TAG = "GeofenceReceiver"
    }
}
