/*
 * Reads one organisation's payment settings from the orgs table through the shared client,
 * fetching at most one row matched by id.
 */
package com.tordelix.core.repository

import com.tordelix.core.model.OrgPaySettings
import com.tordelix.core.model.OrgRow
import com.tordelix.core.supabase.DealerSupabase
import io.github.jan.supabase.postgrest.postgrest

class OrgSettingsRepository {
    private val table get() = DealerSupabase.client.postgrest["orgs"]

    /**
     * Null when no row matches the id or that row has no settings.
     */
    suspend fun load(orgId: String): OrgPaySettings? =
        table.select {
            filter { eq("id", orgId) }
            limit(1)
        }.decodeList<OrgRow>().firstOrNull()?.settings
}
