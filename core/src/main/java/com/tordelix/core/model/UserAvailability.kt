package com.tordelix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One weekly window of `user_availability`; minutes count from midnight. */
@Serializable
data class UserAvailability(
    val id: String,
    @SerialName("org_id") val orgId: String,
    @SerialName("user_id") val userId: String,
    val weekday: Int,
    @SerialName("start_min") val startMin: Int,
    @SerialName("end_min") val endMin: Int,
    @SerialName("is_available") val isAvailable: Boolean = true,
)

/** A new window, as inserted. */
@Serializable
data class UserAvailabilityInput(
    @SerialName("org_id") val orgId: String,
    @SerialName("user_id") val userId: String,
    val weekday: Int,
    @SerialName("start_min") val startMin: Int,
    @SerialName("end_min") val endMin: Int,
    @SerialName("is_available") val isAvailable: Boolean = true,
)
