/*
 * Serializable id-and-name pair; both fields lack defaults, so decoding fails if either is
 * missing.
 */
package com.tordelix.android.ui.screens

import kotlinx.serialization.Serializable

@Serializable
internal data class SiteName(val id: String, val name: String)
