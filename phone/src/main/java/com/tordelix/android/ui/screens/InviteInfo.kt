/*
 * Carries an invite's details and its expired, used and invalid status flags.
 */
package com.tordelix.android.ui.screens

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so keys missing from decoded input become null instead of
 * failing.
 */
@Serializable
internal data class InviteInfo(
    val email: String? = null,
    val org_name: String? = null,
    val role: String? = null,
    val expired: Boolean? = null,
    val used: Boolean? = null,
    val invalid: Boolean? = null
)
