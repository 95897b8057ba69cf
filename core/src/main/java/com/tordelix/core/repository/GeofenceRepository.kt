/*
 * Fetches one site's geofence rows through a Postgrest RPC and parses the returned JSON text by
 * hand. It keeps only clock-in trigger zones that have a usable polygon ring, and turns each into
 * a ZoneSpec with a centroid and a bounding radius. A row missing its kind, id, geojson or enough
 * points is skipped without failing the call.
 */
package com.tordelix.core.repository

import com.tordelix.core.geo.Geo
import com.tordelix.core.geo.ZoneSpec
import com.tordelix.core.supabase.DealerSupabase
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class GeofenceRepository {

    /**
     * Loads clock-in trigger zones for the given site via
     * `rpc/get_geofences_geojson`. Filters to zone_kind=clock_in_trigger.
     */
    suspend fun fetchZonesForSite(siteId: String): List<ZoneSpec> {
        val raw = DealerSupabase.client.postgrest.rpc(
            "get_geofences_geojson",
            buildJsonObject { put("p_site_id", siteId) },
        ).data
        // If the response is not a JSON array, jsonArray throws and the whole fetch fails.
        val rows = Json.parseToJsonElement(raw).jsonArray
        val out = mutableListOf<ZoneSpec>()

        for (row in rows) {
            val obj = row.jsonObject
            val kind = obj["zone_kind"]?.jsonPrimitive?.content ?: continue
            if (kind != "clock_in_trigger") continue

            val id = obj["id"]?.jsonPrimitive?.content ?: continue
            val name = obj["name"]?.jsonPrimitive?.content ?: "Lot"
            // A missing or non-integer value, such as "12.5", falls back to the default on that
            // line.
            val enterBuf = obj["enter_buffer_m"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0
            val exitBuf = obj["exit_buffer_m"]?.jsonPrimitive?.content?.toIntOrNull() ?: 25
            val enterDwell = obj["enter_dwell_s"]?.jsonPrimitive?.content?.toIntOrNull() ?: 30
            val exitDwell = obj["exit_dwell_s"]?.jsonPrimitive?.content?.toIntOrNull() ?: 60

            val geo = obj["geojson"]?.jsonObject ?: continue
            val coords = geo["coordinates"]?.jsonArray ?: continue
            // Only the first ring of coordinates is read, so any inner rings are ignored.
            val ring = coords.firstOrNull()?.jsonArray ?: continue

            // GeoJSON points are [lng, lat]; stored as (lat, lng), closing point dropped
            val pts = ring.mapNotNull { pt ->
                val arr = pt.jsonArray
                val lng = arr.getOrNull(0)?.jsonPrimitive?.content?.toDoubleOrNull()
                val lat = arr.getOrNull(1)?.jsonPrimitive?.content?.toDoubleOrNull()
                if (lng != null && lat != null) lat to lng else null
            }.let { list ->
                if (list.size >= 2 && list.first() == list.last()) list.dropLast(1) else list
            }

            // A closed triangle of four points becomes three points after the closing point is
            // dropped, so it is kept; anything shorter cannot enclose an area.
            if (pts.size < 3) continue

            // The centroid is the plain mean of the vertices. The radius is the largest haversine
            // distance from it to any vertex, so that circle covers every vertex.
            val cLat = pts.map { it.first }.average()
            val cLng = pts.map { it.second }.average()
            val maxD = pts.maxOf { (lat, lng) -> Geo.haversineMeters(cLat, cLng, lat, lng) }

            out.add(
                ZoneSpec(
                    id = id,
                    siteId = siteId,
                    name = name,
                    zoneKind = kind,
                    ring = pts,
                    enterBufferM = enterBuf,
                    exitBufferM = exitBuf,
                    enterDwellS = enterDwell,
                    exitDwellS = exitDwell,
                    centroidLat = cLat,
                    centroidLng = cLng,
                    boundingRadiusM = maxD,
                ),
            )
        }
        // Zones keep the RPC row order, and the list is empty if no row qualifies.
        return out
    }
}
