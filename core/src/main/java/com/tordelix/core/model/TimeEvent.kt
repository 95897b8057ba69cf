package com.tordelix.core.model

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Serializable time event record. */
@Serializable
data class TimeEvent(
    val id: String? = null,
    @SerialName("org_id") val orgId: String,
    @SerialName("user_id") val userId: String,
    @SerialName("site_id") val siteId: String? = null,
    @SerialName("geofence_id") val geofenceId: String? = null,
    val kind: String,
    val source: String,
    val lat: Double? = null,
    val lng: Double? = null,
    @SerialName("accuracy_m") val accuracyM: Float? = null,
    @SerialName("battery_pct") val batteryPct: Int? = null,
    @SerialName("app_version") val appVersion: String? = null,
    val metadata: JsonObject? = null,
    /** ISO-8601 instant; defaults to the current time. */
    @SerialName("occurred_at") val occurredAt: String? = Instant.now().toString(),
    @SerialName("created_at") val createdAt: String? = null,
    /** Defaults to a fresh random UUID per event. */
    @SerialName("client_event_id") val clientEventId: String? = UUID.randomUUID().toString(),
)
