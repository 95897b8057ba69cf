/*
 * Saves geofence zone specs to a single JSON file in app-private storage and reads them back. Each
 * ZoneSpec is mapped to a serializable mirror whose ring pairs become two-element lists, and load
 * reverses that mapping. Both calls log and swallow every failure, so save never throws and load
 * returns an empty list for a missing, unreadable or malformed file.
 */
package com.tordelix.android.geofence

import android.content.Context
import android.util.Log
import com.tordelix.core.geo.ZoneSpec
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Persists geofence zones, including their ring polygons, as JSON in
 * `filesDir/lh_zone_cache.json`.
 */
object ZoneCache {
    private const val FILE = "lh_zone_cache.json"
    /**
     * Unknown keys in the stored JSON are skipped instead of failing the decode, so a file
     * carrying extra fields still loads.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @Serializable
    private data class SerializedZone(
        val id: String,
        val siteId: String,
        val name: String,
        val zoneKind: String,
        val ring: List<List<Double>>,
        val enterBufferM: Int,
        val exitBufferM: Int,
        val enterDwellS: Int,
        val exitDwellS: Int,
        val centroidLat: Double,
        val centroidLng: Double,
        val boundingRadiusM: Double,
    ) {
        /**
         * Each stored point needs at least two numbers, read as the pair's first and second; a
         * shorter list throws, which load turns into an empty result, and any extra entries are
         * dropped.
         */
        fun toSpec(): ZoneSpec = ZoneSpec(
            id = id, siteId = siteId, name = name, zoneKind = zoneKind,
            ring = ring.map { it[0] to it[1] },
            enterBufferM = enterBufferM, exitBufferM = exitBufferM,
            enterDwellS = enterDwellS, exitDwellS = exitDwellS,
            centroidLat = centroidLat, centroidLng = centroidLng,
            boundingRadiusM = boundingRadiusM,
        )
        companion object {
            // Flattens each ring pair into a two-element list, so (1.5, 2.5) is stored as [1.5,
            // 2.5].
            fun from(s: ZoneSpec): SerializedZone = SerializedZone(
                id = s.id, siteId = s.siteId, name = s.name, zoneKind = s.zoneKind,
                ring = s.ring.map { listOf(it.first, it.second) },
                enterBufferM = s.enterBufferM, exitBufferM = s.exitBufferM,
                enterDwellS = s.enterDwellS, exitDwellS = s.exitDwellS,
                centroidLat = s.centroidLat, centroidLng = s.centroidLng,
                boundingRadiusM = s.boundingRadiusM,
            )
        }
    }

    /**
     * Overwrites the whole file with the given list; an empty list writes [].
     */
    fun save(ctx: Context, zones: List<ZoneSpec>) {
        try {
            val data = json.encodeToString(zones.map { SerializedZone.from(it) })
            File(ctx.filesDir, FILE).writeText(data)
        } catch (t: Throwable) {
            Log.e("ZoneCache", "save failed", t)
        }
    }

    fun load(ctx: Context): List<ZoneSpec> {
        return try {
            val f = File(ctx.filesDir, FILE)
            // A missing file means nothing has been saved yet, so it returns empty without
            // logging.
            if (!f.exists()) return emptyList()
            val decoded: List<SerializedZone> =
                json.decodeFromString(f.readText())
            decoded.map { it.toSpec() }
        } catch (t: Throwable) {
            Log.e("ZoneCache", "load failed", t)
            emptyList()
        }
    }
}
