/*
 * Holds one user record decoded by kotlinx.serialization, mapping snake_case JSON keys to
 * camelCase properties; every field except id defaults to null, so missing keys still decode.
 */
package com.tordelix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DlUser(
    val id: String,
    @SerialName("org_id") val orgId: String? = null,
    val email: String? = null,
    val phone: String? = null,
    @SerialName("full_name") val fullName: String? = null,
    val role: String? = null,
    val department: String? = null,
    @SerialName("default_site_id") val defaultSiteId: String? = null,
    @SerialName("hourly_rate_cents") val hourlyRateCents: Int? = null,
    @SerialName("overtime_rate_cents") val overtimeRateCents: Int? = null,
    @SerialName("pay_type") val payType: String? = null,
) {
    /**
     * True only for the exact string "flat_rate"; a null payType or any other spelling or casing
     * gives false.
     */
    val isFlatRate: Boolean get() = payType == "flat_rate"
}
