package com.tordelix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One row of `messages`; body is null for non-text kinds. */
@Serializable
data class DlMessage(
    val id: String,
    @SerialName("conversation_id") val conversationId: String,
    @SerialName("sender_user_id") val senderUserId: String? = null,
    val kind: String = "text",
    val body: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
) {
    /** The sender, under the name the thread screen reads. */
    val authorId: String? get() = senderUserId
}
