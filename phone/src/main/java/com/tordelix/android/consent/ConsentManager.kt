package com.tordelix.android.consent

import android.content.Context
import android.util.Log
import com.tordelix.android.geofence.GeofenceBootstrapper
import com.tordelix.android.geofence.OrgCache
import com.tordelix.core.consent.ConsentRecord
import com.tordelix.core.consent.ConsentRepository
import com.tordelix.core.consent.LocationConsent
import com.tordelix.core.repository.UserRepository
import com.tordelix.core.supabase.DealerSupabase
import io.github.jan.supabase.gotrue.auth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Gates geofencing on the location-tracking disclosure.
 *
 * Consent persists to [ConsentCache] so it survives process kills and works
 * offline; the audit row is a best-effort Supabase record made in a
 * background scope.
 */
object ConsentManager {

    private const val TAG = "ConsentManager"

    /**
     * SupervisorJob keeps one failed launch from cancelling this process-wide scope, so later
     * accept and retry calls still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Session-only "Decline for now" — not persisted, so a cold start re-prompts. */
    @Volatile
    private var declinedThisSession: Boolean = false

    /**
     * True when the disclosure must be presented for the current user.
     * False once accepted for the current version, when declined this session,
     * or when no user is signed in.
     */
    fun shouldPrompt(ctx: Context): Boolean {
        // Checked before the user lookup, so a session decline suppresses the prompt whatever the
        // cache holds.
        if (declinedThisSession) return false
        val uid = currentUid() ?: return false
        val entry = ConsentCache.load(ctx)
        // A missing cache entry passes null user and version, and the prompt decision is left to
        // allowsGeofencing.
        return !LocationConsent.allowsGeofencing(entry?.userId, entry?.version, uid)
    }

    /** "Decline for this session": geofencing stays unarmed. */
    fun declineForSession() {
        declinedThisSession = true
        Log.i(TAG, "consent declined for this session; geofencing stays unarmed")
    }

    /**
     * Record acceptance of the disclosure. Persists locally first, refreshes
     * the geofence set, then makes a best-effort Supabase audit row; a failed
     * audit row stays pending for [retryPendingSync].
     */
    fun accept(ctx: Context) {
        val app = ctx.applicationContext
        // The return inside also leaves accept itself, so the !! below never sees null.
        val uid = currentUid().also {
            if (it == null) {
                Log.w(TAG, "accept with no authenticated user; ignoring")
                return
            }
        }!!
        scope.launch {
            // Saved with pendingSync true before either child starts, so a kill before the audit
            // row lands leaves it for retryPendingSync.
            ConsentCache.save(
                app,
                ConsentCache.Entry(
                    userId = uid,
                    version = LocationConsent.VERSION,
                    pendingSync = true,
                ),
            )
            // Refresh failures must not abort the consent flow.
            launch {
                // A failing child would cancel this non-supervisor parent and the sibling audit
                // sync, so its failure is caught here.
                runCatching { GeofenceBootstrapper.refresh(app) }
                    .onFailure { Log.w(TAG, "post-consent geofence refresh failed", it) }
            }
            // This version must match the one saved above, because retries send the cached
            // version.
            launch { syncRecord(app, uid, LocationConsent.VERSION) }
        }
    }

    /** Flush an audit row that an earlier accept left pending. */
    fun retryPendingSync(ctx: Context) {
        val app = ctx.applicationContext
        scope.launch {
            val entry = ConsentCache.load(app) ?: return@launch
            if (!entry.pendingSync) return@launch
            if (currentUid() != entry.userId) return@launch // only sync for the account that accepted
            syncRecord(app, entry.userId, entry.version)
        }
    }

    /** Best-effort append of one consent row; failure is non-fatal. */
    private suspend fun syncRecord(ctx: Context, uid: String, version: String) {
        // Prefer the live profile org; fall back to the cached org when the
        // profile lookup fails or has none.
        val liveOrg = runCatching {
            UserRepository().me()?.orgId
        }.getOrNull()
        runCatching {
            // orgId may still be null, and the row is sent anyway.
            val orgId = liveOrg ?: OrgCache.load(ctx)
            ConsentRepository().record(
                ConsentRecord(
                    userId = uid,
                    orgId = orgId,
                    kind = LocationConsent.KIND,
                    version = version,
                    platform = "android",
                    appVersion = "1.0.3",
                ),
            )
            // Only reached when record does not throw, so a failed row keeps pendingSync true.
            ConsentCache.markSynced(ctx)
            Log.i(TAG, "consent audit row recorded (version=$version)")
        }.onFailure {
            Log.w(TAG, "consent audit row deferred: $it")
        }
    }

    /**
     * Any auth client failure counts as signed out.
     */
    private fun currentUid(): String? =
        runCatching { DealerSupabase.client.auth.currentUserOrNull()?.id }.getOrNull()
}
