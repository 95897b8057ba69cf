/*
 * Immutable shift record with a required start instant; end, site name and status may each be
 * null.
 */
package com.tordelix.android.ui.screens

import java.time.Instant

internal data class ShiftItem(
    val id: String,
    val start: Instant,
    val end: Instant?,
    val siteName: String?,
    val status: String?,
)
