package com.tordelix.android.ui.screens

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Serialized time event row. */
@Serializable
data class TimeEventRow(
    @SerialName("user_id") val userId: String,
    @SerialName("occurred_at") val occurredAt: String?,
    val kind: String,
    @SerialName("site_id") val siteId: String? = null,
)
