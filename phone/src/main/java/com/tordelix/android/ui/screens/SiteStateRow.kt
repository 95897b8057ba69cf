/*
 * Serializable row holding one optional state, which decodes to null when the field is absent.
 */
package com.tordelix.android.ui.screens

import kotlinx.serialization.Serializable

@Serializable
internal data class SiteStateRow(val state: String? = null)
