package com.tordelix.core.repository

import com.tordelix.core.model.DlUser
import com.tordelix.core.supabase.DealerSupabase
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order

/**
 * Every method reads the users table through the shared DealerSupabase client and decodes rows as
 * DlUser.
 */
class UserRepository {

    suspend fun me(): DlUser? {
        // Without a signed-in user this returns null before any query is made.
        val uid = DealerSupabase.client.auth.currentUserOrNull()?.id ?: return null
        return DealerSupabase.client.postgrest["users"]
            .select { filter { eq("id", uid) }; limit(1) }
            .decodeList<DlUser>()
            .firstOrNull()
    }

    /**
     * Members of the given org, excluding the signed-in user, ordered by full name.
     */
    suspend fun orgMembers(orgId: String): List<DlUser> {
        val selfId = DealerSupabase.client.auth.currentUserOrNull()?.id
        return DealerSupabase.client.postgrest["users"]
            .select {
                filter {
                    eq("org_id", orgId)
                    // When nobody is signed in, selfId is null, no exclusion filter is added, and
                    // all members of the org are returned.
                    if (selfId != null) neq("id", selfId)
                }
                order("full_name", Order.ASCENDING)
            }
            .decodeList<DlUser>()
    }

    /** Resolve a known set of user ids to users. */
    suspend fun byIds(ids: List<String>): List<DlUser> {
        // An empty id list returns early without a query, so isIn is never given an empty list.
        if (ids.isEmpty()) return emptyList()
        return DealerSupabase.client.postgrest["users"]
            .select { filter { isIn("id", ids) } }
            .decodeList<DlUser>()
    }
}
