/*
 * Pairs an organization id with its optional pay settings, which stay null when absent from the
 * input.
 */
package com.tordelix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class OrgRow(
    val id: String,
    val settings: OrgPaySettings? = null
)
