/*
 * Holds one time-off request as it is read from or written to JSON, with snake_case keys such as
 * org_id and starts_on mapped onto the camelCase properties.
 */
package com.tordelix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only hours, note and createdAt have null defaults, so JSON can omit those keys;
 * kotlinx.serialization rejects input missing any other field, and dates stay unparsed strings.
 */
@Serializable
data class TimeOffRequest(
    val id: String,
    @SerialName("org_id") val orgId: String,
    @SerialName("user_id") val userId: String,
    val kind: String,
    @SerialName("starts_on") val startsOn: String,
    @SerialName("ends_on") val endsOn: String,
    val hours: Double? = null,
    val note: String? = null,
    val status: String,
    @SerialName("created_at") val createdAt: String? = null,
)
