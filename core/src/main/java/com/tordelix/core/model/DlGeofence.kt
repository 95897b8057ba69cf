/*
 * Geofence record for a site, serialized with kotlinx, mapping snake_case JSON keys onto camelCase
 * properties.
 */
package com.tordelix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to defaults: null zone kind, clock-in trigger on, zero buffer, marked
 * current.
 */
@Serializable
data class DlGeofence(
    val id: String,
    @SerialName("site_id") val siteId: String,
    val name: String,
    val kind: String,
    @SerialName("zone_kind") val zoneKind: String? = null,
    @SerialName("triggers_clock_in") val triggersClockIn: Boolean = true,
    @SerialName("buffer_m") val bufferM: Int = 0,
    @SerialName("is_current") val isCurrent: Boolean = true,
)
