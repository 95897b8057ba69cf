/*
 * Holds one user's balance in hours for one time-off kind within an org.
 */
package com.tordelix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three JSON keys are snake_case via SerialName, while kind keeps its property name as its key.
 */
@Serializable
data class TimeOffBalance(
    @SerialName("org_id") val orgId: String,
    @SerialName("user_id") val userId: String,
    val kind: String,
    @SerialName("balance_hours") val balanceHours: Double
)
