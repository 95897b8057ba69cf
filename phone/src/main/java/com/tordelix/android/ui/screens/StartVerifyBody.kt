package com.tordelix.android.ui.screens

import kotlinx.serialization.Serializable

/**
 * Serializes to JSON with only a phone key.
 */
@Serializable internal data class StartVerifyBody(val phone: String)
