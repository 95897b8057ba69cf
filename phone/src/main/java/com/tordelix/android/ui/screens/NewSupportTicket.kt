package com.tordelix.android.ui.screens

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Snake_case keys come from SerialName; with default Json settings, unchanged severity and null
 * optional fields are left out of the output.
 */
@Serializable
private data class NewSupportTicket(
    @SerialName("org_id") val orgId: String,
    @SerialName("user_id") val userId: String,
    val type: String,
    val subject: String,
    val description: String,
    val severity: String = "medium",
    val context: JsonObject? = null,
    @SerialName("reporter_name") val reporterName: String? = null,
    @SerialName("reporter_email") val reporterEmail: String? = null,
)
