package com.tordelix.core.repository

import com.tordelix.core.geo.Geo
import com.tordelix.core.model.DlSite
import com.tordelix.core.model.DlUser
import com.tordelix.core.supabase.DealerSupabase
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Resolves which site a user should be attributed to, given an optional location fix, their
 * assigned sites and their history.
 */
object SiteResolver {

    /**
     * @param location the user's current fix as (lat, lng), or null if unknown.
     * @return the site id to use, or null if the user has no site at all.
     */
    suspend fun resolve(me: DlUser, location: Pair<Double, Double>? = null): String? {
        // Assigned set = user_sites ∪ default_site_id.
        val assigned = buildSet {
            // A failed user_sites query counts as no rows, leaving only the default site assigned.
            val rows: List<UserSiteRow> = runCatching {
                DealerSupabase.client.postgrest["user_sites"]
                    .select { filter { eq("user_id", me.id) } }
                    .decodeList<UserSiteRow>()
            }.getOrDefault(emptyList())
            rows.forEach { add(it.siteId) }
            me.defaultSiteId?.let { add(it) }
        }
        // An empty set means defaultSiteId is also null, so this returns null.
        if (assigned.isEmpty()) return me.defaultSiteId
        if (assigned.size == 1) return assigned.first()

        // Prefer geofence proximity if a fix is available.
        if (location != null) {
            val sites: List<DlSite> = runCatching {
                DealerSupabase.client.postgrest["sites"]
                    .select(Columns.list("id,lat,lng,org_id,name")) {
                        filter { isIn("id", assigned.toList()) }
                    }
                    .decodeList<DlSite>()
            }.getOrDefault(emptyList())

            // Sites lacking coordinates are skipped; if none has both, or the fetch failed,
            // resolution falls through to session history.
            sites
                .filter { it.lat != null && it.lng != null }
                .minByOrNull { Geo.haversineMeters(location.first, location.second, it.lat!!, it.lng!!) }
                ?.let { nearest -> return nearest.id }
        }

        // Fallback: most recent session's site, if still assigned; else default site; else first.
        val recent = runCatching { TimeEventRepository().latestSiteId(me.id) }.getOrNull()
        // A recent site no longer assigned is ignored.
        if (recent != null && recent in assigned) return recent
        // The set is non-empty here, so first() cannot throw; buildSet keeps insertion order.
        return me.defaultSiteId ?: assigned.first()
    }

    @Serializable
    private data class UserSiteRow(
        @SerialName("site_id") val siteId: String,
    )
}
