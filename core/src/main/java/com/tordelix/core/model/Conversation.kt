/*
 * Serializable conversation row. The org_id and last-message columns map to camelCase properties,
 * and a missing optional key decodes as null.
 */
package com.tordelix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Conversation(
    val id: String,
    @SerialName("org_id") val orgId: String,
    val kind: String,
    val name: String? = null,
    @SerialName("last_message_at") val lastMessageAt: String? = null,
    @SerialName("last_message_preview") val lastMessagePreview: String? = null,
)
