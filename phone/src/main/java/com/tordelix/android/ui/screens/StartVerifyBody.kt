package com.tordelix.android.ui.screens

import kotlinx.serialization.Serializable

/**
 * Serializes to JSON with only a phone key; visible in this file only.
 */
@Serializable private data class StartVerifyBody(val phone: String)
