/*
 * Serializable row of nullable SMS phone, opt-in and opt-out fields, defaulting to null.
 */
package com.tordelix.android.ui.screens

import kotlinx.serialization.Serializable

@Serializable internal data class UserRow(
    val sms_phone: String? = null,
    val sms_opt_in_at: String? = null,
    val sms_opt_out_at: String? = null,
)
