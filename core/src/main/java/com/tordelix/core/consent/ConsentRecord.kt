/*
 * Carries one consent entry, serializable with kotlinx.serialization.
 */
package com.tordelix.core.consent

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Three fields use snake_case JSON keys; orgId and appVersion default to null when absent.
 */
@Serializable
data class ConsentRecord(
    @SerialName("user_id") val userId: String,
    @SerialName("org_id")  val orgId: String? = null,
    val kind: String,
    val version: String,
    val platform: String,
    @SerialName("app_version") val appVersion: String? = null,
)
