package com.tordelix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One row of `sites`; callers select only some of the columns. */
@Serializable
data class DlSite(
    val id: String,
    @SerialName("org_id") val orgId: String? = null,
    val name: String,
    val address: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val timezone: String? = null,
)
