package com.tordelix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One row of the `unread_messages_by_user` view. */
@Serializable
data class UnreadRow(
    @SerialName("user_id") val userId: String,
    @SerialName("conversation_id") val conversationId: String? = null,
    @SerialName("unread_count") val unreadCount: Int = 0,
)
