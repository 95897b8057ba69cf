package com.tordelix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One row of `devices`: a push token registered for a user. */
@Serializable
data class DeviceRow(
    @SerialName("user_id") val userId: String,
    val platform: String,
    @SerialName("push_token") val pushToken: String,
    @SerialName("device_model") val deviceModel: String? = null,
    @SerialName("os_version") val osVersion: String? = null,
    @SerialName("app_version") val appVersion: String? = null,
)
