package com.tordelix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One row of `message_reads`: this user has read this message. */
@Serializable
data class MessageRead(
    val id: String,
    @SerialName("message_id") val messageId: String,
    @SerialName("user_id") val userId: String,
    @SerialName("read_at") val readAt: String? = null,
)
