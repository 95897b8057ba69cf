/*
 * Reads and updates rows of `cover_requests` through the shared DealerSupabase Postgrest client.
 * It can list open requests ordered by shift start, and it can claim one request as filled only
 * while that request is still open. It also resolves site ids to names.
 */
package com.tordelix.core.repository

import com.tordelix.core.model.CoverRequest
import com.tordelix.core.model.DlSite
import com.tordelix.core.supabase.DealerSupabase
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import java.time.Instant

class CoverRepository {
    private fun table() = DealerSupabase.client.postgrest["cover_requests"]

    suspend fun listOpen(): List<CoverRequest> =
        table().select { filter { eq("status", "open") }; order("shift_start", Order.ASCENDING) }
            .decodeList()

    /** 아직 open 인 요청만 채운다 — 이미 채워진 요청이면 null. */
    suspend fun claim(id: String, userId: String): CoverRequest? =
        table().update(mapOf("status" to "filled", "filled_by_user_id" to userId, "filled_at" to Instant.now().toString())) {
            // The `status = open` filter makes the claim conditional: if another user already
            // filled this request, no row matches and the result is null.
            filter { eq("id", id); eq("status", "open") }
            // Without select() the update returns no rows, so decodeList would always be empty.
            select()
        }.decodeList<CoverRequest>().firstOrNull()

    /** 매장 id → 매장 이름. 조회에 실패하면 빈 맵. */
    suspend fun sitesByIds(ids: List<String>): Map<String, String> {
        if (ids.isEmpty()) return emptyMap()
        // Any failure during the query becomes an empty list, so callers get no names rather than
        // an exception.
        return runCatching {
            DealerSupabase.client.postgrest["sites"].select(Columns.list("id,org_id,name")) {
                filter { isIn("id", ids) }
            }.decodeList<DlSite>()
        }.getOrDefault(emptyList()).associate { it.id to it.name }
    }
}
