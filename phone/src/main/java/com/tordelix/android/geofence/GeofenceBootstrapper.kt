package com.tordelix.android.geofence

import android.content.Context

import com.tordelix.android.consent.ConsentCache
import com.tordelix.core.consent.LocationConsent
import com.tordelix.core.repository.GeofenceRepository
import com.tordelix.core.repository.TimeEventRepository
import com.tordelix.core.repository.UserRepository
import com.tordelix.core.supabase.DealerSupabase

import io.github.jan.supabase.gotrue.SessionStatus
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable

/**
 * Process-wide wiring that registers + refreshes geofences whenever the user
 * is signed in. Every work item is gated on the Supabase auth session status.
 *
 * Also seeds [ZoneStateStore] from the user's open time events.
 */
object GeofenceBootstrapper {

    private const val TAG = "GeofenceBoot"
    private const val SEED_TIMEOUT_MS = 5_000L
    /**
     * SupervisorJob keeps the scope alive if one launched child fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var initialized = false

    fun init(context: Context) {
        // Repeat calls return here, so only one session collector runs per process.
        if (initialized) return
        initialized = true
        val appCtx = context.applicationContext
        scope.launch {
            // collectLatest cancels a refresh still in flight when the status changes, so a
            // sign-out mid-refresh stops it before it can register zones for the departed user.
            DealerSupabase.client.auth.sessionStatus.collectLatest { status ->
                when (status) {
                    is SessionStatus.Authenticated -> refresh(appCtx)
                    is SessionStatus.NotAuthenticated -> {
                        // Sign-out: clear the zones, org and consent caches
                        // so the next user on this device starts clean.
                        ZoneCache.save(appCtx, emptyList())
                        OrgCache.clear(appCtx)
                        ConsentCache.clear(appCtx)
                        // Unregister the now-orphaned external geofences.
                        GeofenceController(appCtx).register(emptyList())
                    }
                    else -> {
                        // Any other status — leave caches and zones in place.
                        android.util.Log.i(
                            TAG,
                            "session status ${status::class.simpleName}; keeping zones registered",
                        )
                    }
                }
            }
        }
    }

    suspend fun refresh(context: Context) {
        // Only register and seed when the cached location consent belongs to
        // the current user and matches the current disclosure version.
        val cached = ConsentCache.load(context)
        // Any failure reading the current user becomes null, which the consent check treats as
        // having no matching user.
        val currentUserId = runCatching {
            DealerSupabase.client.auth.currentUserOrNull()?.id
        }.getOrNull()
        if (!LocationConsent.allowsGeofencing(
                cachedUserId = cached?.userId,
                cachedVersion = cached?.version,
                currentUserId = currentUserId,
            )
        ) {
            android.util.Log.i(
                TAG,
                "location consent missing or stale; skipping geofence registration + seeding",
            )
            // Drain any previous registrations so a deleted consent doesn't
            // leave dangling external geofences.
            GeofenceController(context).register(emptyList())
            return
        }
        val geofenceRepo = GeofenceRepository()
        val userRepo = UserRepository()
        // Without a profile, return and leave the existing registrations and caches untouched.
        val me = runCatching { userRepo.me() }.getOrNull() ?: return
        // Pull sites from user_sites + default_site_id.
        val siteIds = linkedSetOf<String>()
        me.defaultSiteId?.let { siteIds.add(it) }
        // For multi-site users, fetch additional site assignments directly.
        runCatching {
            val rows = DealerSupabase.client.postgrest["user_sites"]
                .select(Columns.ALL) {
                    filter { eq("user_id", me.id) }
                }
                .decodeList<UserSiteRow>()
            rows.forEach { siteIds.add(it.site_id) }
        }.onFailure { android.util.Log.w(TAG, "user_sites load failed", it) }
        // No sites means return without touching the existing registrations.
        if (siteIds.isEmpty()) return

        // A site whose zone fetch fails keeps its cached zones, and the other sites still register.
        val zones = siteIds.flatMap { siteId ->
            runCatching { geofenceRepo.fetchZonesForSite(siteId) }
                .getOrElse { ZoneCache.load(context).filter { it.siteId == siteId } }
        }

        // Persist the zone snapshot + org id before the seeding step.
        ZoneCache.save(context, zones)
        // A null orgId leaves the previously cached org in place.
        me.orgId?.let { OrgCache.save(context, it) }

        // Seed ZoneStateStore for the open shift before registering the
        // external geofences. Bounded so a stuck repository call can't hang
        // the refresh forever.
        val seeded = withTimeoutOrNull(SEED_TIMEOUT_MS) {
            seedOpenShiftState(context, me.id, zones)
            true
        }
        if (seeded != true) {
            android.util.Log.w(TAG, "open-shift seeding timed out; registering zones regardless")
        }

        // Registration runs whether or not seeding finished.
        GeofenceController(context).register(zones)
        android.util.Log.i(TAG, "monitoring ${zones.size} zones across ${siteIds.size} sites")
    }

    /**
     * Looks up the user's latest time event and, when it leaves a shift open,
     * marks every zone whose `siteId` matches that shift as `InsideEnter`.
     */
    private suspend fun seedOpenShiftState(
        context: Context,
        userId: String,
        zones: List<com.tordelix.core.geo.ZoneSpec>,
    ) {
        if (zones.isEmpty()) return
        runCatching {
            val repo = TimeEventRepository()
            // This return leaves seedOpenShiftState itself, because runCatching is inline; a null
            // kind means nothing is seeded.
            val kind = repo.latestStateKind(userId) ?: return
            // Only seed when the latest event is one of the "shift is open"
            // kinds.
            val shiftOpen = kind in listOf(
                "clock_in", "auto_clock_in", "break_end", "lunch_end",
                "break_start", "lunch_start",
            )
            if (!shiftOpen) return
            // Without a site on the latest event, fall back only when every zone shares one site:
            // zones from A, A give A, and A, B give null.
            val site = repo.latestSiteId(userId)
                ?: zones.map { it.siteId }.distinct().singleOrNull()
                ?: run {
                    // No open-shift site_id and the zones span several
                    // sites: skip seeding rather than guess a site.
                    android.util.Log.w(
                        TAG,
                        "open shift has no site_id and zones span multiple sites; skipping seeding rather than guessing",
                    )
                    return
                }
            val store = ZoneStateStore(context)
            var seeded = 0
            zones.filter { it.siteId == site }.forEach { zone ->
                val current = store.state(zone.id)
                // Only seed zones whose ledger is Unknown or OutsideExit.
                if (current == ZoneStateStore.State.Unknown ||
                    current == ZoneStateStore.State.OutsideExit
                ) {
                    store.setState(zone.id, ZoneStateStore.State.InsideEnter)
                    seeded++
                }
            }
            if (seeded > 0) {
                android.util.Log.i(
                    TAG,
                    "seeded $seeded zone(s) to InsideEnter for open shift " +
                        "(latest=$kind)",
                )
            }
        }.onFailure { android.util.Log.w(TAG, "open-shift seeding skipped", it) }
    }

    /**
     * The property name matches the user_sites column, hence the snake_case.
     */
    @Serializable
    private data class UserSiteRow(val site_id: String)
}
