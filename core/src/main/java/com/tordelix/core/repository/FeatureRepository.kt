/*
 * Calls the `site_features` Postgres function with a site id and turns its raw JSON reply into a
 * set of feature keys.
 */
package com.tordelix.core.repository

import com.tordelix.core.supabase.DealerSupabase
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * `site_features` RPC — 매장의 기능 키 집합.
 * 응답이 배열이 아니면 빈 집합을 돌려준다.
 */
class FeatureRepository {
    suspend fun featuresFor(siteId: String): Set<String> {
        // PostgREST matches RPC arguments by name, so this key must equal the function's parameter
        // name.
        val params = buildJsonObject { put("p_site_id", JsonPrimitive(siteId)) }
        val data = DealerSupabase.client.postgrest
            .rpc(function = "site_features", parameters = params)
            .data
        val element = Json.parseToJsonElement(data)
        if (element is JsonArray) {
            // JSON nulls are dropped and duplicates collapse, e.g. ["a", null, "a"] gives {"a"}. A
            // nested object or array element makes jsonPrimitive throw.
            return element.mapNotNull { it.jsonPrimitive.contentOrNull }.toSet()
        }
        return emptySet()
    }
}
