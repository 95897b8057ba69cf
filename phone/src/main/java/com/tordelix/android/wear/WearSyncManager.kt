/*
 * Keeps a paired watch informed of the signed-in user's shift state and turns watch toggle
 * requests into new time events. init stores the application context once and subscribes to the
 * auth session flow. Each status change calls pushState, which either publishes a signed-out item
 * or reads the latest event kind and derives the clocked-in, rest and lunch flags from it.
 * handleWatchToggle writes the opposite of the latest kind as a new event, then republishes. Every
 * publish rewrites the same DataItem path, and init must run first because every path returns
 * early while the context is null.
 */
package com.tordelix.android.wear

import android.content.Context
import android.util.Log

import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import com.tordelix.core.model.TimeEvent
import com.tordelix.core.repository.SiteResolver
import com.tordelix.core.repository.TimeEventRepository
import com.tordelix.core.repository.UserRepository
import com.tordelix.core.supabase.DealerSupabase

import io.github.jan.supabase.gotrue.SessionStatus
import io.github.jan.supabase.gotrue.auth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Phone-side bridge to the watch module. Listens to Supabase auth state
 * and publishes the current shift state as a DataItem at
 * `/dealer/shift_state` on every session change and after watch toggles.
 */
object WearSyncManager {
    private const val TAG = "WearSync"
    /**
     * Selects which pair of event kinds handleWatchToggle alternates between.
     */
    enum class ToggleKind { CLOCK, REST, LUNCH }

    /**
     * Makes a second init call return without replacing the context or starting a second auth
     * collector.
     */
    @Volatile private var initialized = false
    @Volatile internal var ctxRef: Context? = null

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, and with it the auth
     * collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val timeEventRepo = TimeEventRepository()
    private val userRepo = UserRepository()

    fun init(context: Context) {
        if (initialized) return
        initialized = true
        ctxRef = context.applicationContext

        // Recompute the Clock-In state every time auth flips. Authenticated
        // → fetch clock state; other → publish empty signed-out state.
        scope.launch {
            // collectLatest drops an unfinished handler when a new status arrives, but pushState
            // only launches and returns, so each status still starts its own publish.
            DealerSupabase.client.auth.sessionStatus.collectLatest { status ->
                val isSignedIn = status is SessionStatus.Authenticated
                pushState(isSignedIn = isSignedIn)
            }
        }
    }

    /**
     * Example: with latest "break_start", kind REST writes "break_end", while kind CLOCK writes
     * "clock_out", because any kind other than clock_out, auto_clock_out or none counts as clocked
     * in.
     */
    suspend fun handleWatchToggle(kind: ToggleKind = ToggleKind.CLOCK) {
        val ctx = ctxRef ?: return
        if (DealerSupabase.client.auth.currentSessionOrNull() == null) {
            pushState(ctx, isSignedIn = false, isClockedIn = false)
            return
        }
        // A session with no current user returns here without publishing anything.
        val userId = DealerSupabase.client.auth.currentUserOrNull()?.id ?: return

        try {
            val latest = timeEventRepo.latestKind(userId)
            val nextKind = when (kind) {
                ToggleKind.CLOCK -> when (latest) {
                    "clock_out", "auto_clock_out" -> "clock_in"
                    null -> "clock_in"
                    else -> "clock_out"
                }
                ToggleKind.REST -> if (latest == "break_start") "break_end" else "break_start"
                ToggleKind.LUNCH -> if (latest == "lunch_start") "lunch_end" else "lunch_start"
            }
            // Both a missing user and a user without an org throw here; the catch below logs the
            // error and republishes the unchanged state.
            val me = userRepo.me() ?: error("user has no org_id")
            val organizationId = me.orgId ?: error("user has no org_id")

            // Resolve site_id from the user alone; the watch supplies no location ping.
            val siteId = SiteResolver.resolve(me, null)

            val event = TimeEvent(
                orgId = organizationId,
                userId = userId,
                siteId = siteId,
                kind = nextKind,
                source = "watch_manual",
                lat = null,
                lng = null,
                accuracyM = null,
                appVersion = appVersion(ctx),
            )
            // If this insert throws, no event is stored and the catch republishes what the server
            // already holds.
            timeEventRepo.insert(event)

            // Re-publish the new clock-state so the wrist UI reflects the change
            // without waiting for the next auth flip.
            publishLatest(ctx, userId)
        } catch (t: Throwable) {
            Log.e(TAG, "watch-toggle insert failed", t)
            // Don't crash — re-publish whatever we know so the UI can recover.
            publishLatest(ctx, userId)
        }
    }

    private suspend fun publishLatest(ctx: Context, userId: String) {
        // A failed read is treated as having no events, which publishes the user as signed in but
        // not clocked in.
        val latest = try { timeEventRepo.latestKind(userId) } catch (_: Throwable) { null }
        // Example: latest "lunch_start" gives isClockedIn true, isOnLunch true and isOnRestBreak
        // false.
        val isClockedIn = latest != null && latest != "clock_out" && latest != "auto_clock_out"
        val isOnRestBreak = latest == "break_start"
        val isOnLunch = latest == "lunch_start"
        pushState(ctx, isSignedIn = true, isClockedIn = isClockedIn, isOnRestBreak = isOnRestBreak, isOnLunch = isOnLunch, zone = null)
    }

    /**
     * A null argument falls back to whether a session exists, while init passes the flow's status.
     * The work runs on the scope, so callers return at once and never suspend.
     */
    fun pushState(isSignedIn: Boolean? = null) {
        scope.launch {
            val ctx = ctxRef ?: return@launch
            val signedIn = isSignedIn ?: (DealerSupabase.client.auth.currentSessionOrNull() != null)
            val userId = DealerSupabase.client.auth.currentUserOrNull()?.id
            if (!signedIn || userId == null) {
                pushState(ctx, isSignedIn = false, isClockedIn = false)
            } else {
                publishLatest(ctx, userId)
            }
        }
    }

    /** App version + versionCode, or "unknown" if the package info can't be read. */
    private fun appVersion(ctx: Context): String = try {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        "${pi.versionName} (${pi.longVersionCode})"
    } catch (_: Throwable) { "unknown" }

    private suspend fun pushState(
        ctx: Context,
        isSignedIn: Boolean,
        isClockedIn: Boolean,
        isOnRestBreak: Boolean = false,
        isOnLunch: Boolean = false,
        zone: String? = null,
    ) {
        val client = Wearable.getDataClient(ctx)
        // Every call writes this one path, so the watch only ever holds the newest state, and a
        // null zone is stored as an empty string.
        val req = PutDataMapRequest.create("/dealer/shift_state").apply {
            dataMap.putBoolean("isSignedIn", isSignedIn)
            dataMap.putBoolean("isClockedIn", isClockedIn)
            dataMap.putBoolean("isOnRestBreak", isOnRestBreak)
            dataMap.putBoolean("isOnLunch", isOnLunch)
            dataMap.putString("zone", zone ?: "")
            // Timestamp makes every write distinct.
            dataMap.putLong("ts", System.currentTimeMillis())
        }.asPutDataRequest().setUrgent()
        // Put failures are logged and dropped, so callers never see them.
        try {
            client.putDataItem(req).await()
        } catch (t: Throwable) {
            Log.w(TAG, "publish SHIFT_STATE failed: $t")
        }
    }
}
