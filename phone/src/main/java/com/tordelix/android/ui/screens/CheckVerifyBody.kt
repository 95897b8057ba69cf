/*
 * Serializable value holding a single code string, for kotlinx.serialization encoding.
 */
package com.tordelix.android.ui.screens

import kotlinx.serialization.Serializable

@Serializable
internal data class CheckVerifyBody(val code: String)
