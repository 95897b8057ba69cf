/*
 * Wraps the shared Supabase client for the PIN kiosk. listSites selects the site columns needed by
 * DlSite, sorted alphabetically by name. punch sends its six arguments to the kiosk_punch RPC as
 * named parameters and returns the first row decoded from the result.
 */
package com.tordelix.core.kiosk

import com.tordelix.core.model.DlSite
import com.tordelix.core.supabase.DealerSupabase
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.rpc
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * PIN kiosk clock: lists sites and records punches through the `kiosk_punch` RPC.
 */
class KioskRepository {
    /**
     * This is a getter rather than a stored field, so each call reads DealerSupabase.client again
     * instead of keeping a reference.
     */
    private val client: SupabaseClient get() = DealerSupabase.client

    suspend fun listSites(): List<DlSite> =
        client.postgrest["sites"]
            .select(Columns.list("id,org_id,name,address,lat,lng,timezone")) {
                order("name", Order.ASCENDING)
            }
            .decodeList<DlSite>()

    suspend fun punch(
        pin: String?,
        kind: String?,
        siteId: String?,
        lat: Double?,
        lng: Double?,
        accuracyM: Float?,
    ): KioskPunchResult {
        // Null arguments are written as JSON null rather than left out, so the RPC always receives
        // all six named parameters.
        val params = buildJsonObject {
            put("p_pin", pin)
            put("p_kind", kind)
            put("p_site_id", siteId)
            put("p_lat", lat)
            put("p_lng", lng)
            put("p_accuracy_m", accuracyM?.toDouble())
        }
        // The RPC returns a set; an empty one means the PIN matched nobody.
        return client.postgrest.rpc("kiosk_punch", params)
            .decodeList<KioskPunchResult>()
            .firstOrNull() ?: error("PIN not recognized")
    }
}
