/*
 * Describes a shift-cover request in an organization, serialized by kotlinx.serialization with
 * snake_case JSON keys.
 */
package com.tordelix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be absent from incoming JSON, while id, org, shift times and
 * status are required; times and status stay plain strings.
 */
@Serializable
data class CoverRequest(
    val id: String,
    @SerialName("org_id") val orgId: String,
    @SerialName("site_id") val siteId: String? = null,
    @SerialName("shift_start") val shiftStart: String,
    @SerialName("shift_end") val shiftEnd: String,
    val description: String? = null,
    val status: String,
    @SerialName("filled_by_user_id") val filledByUserId: String? = null,
    @SerialName("filled_at") val filledAt: String? = null,
)
