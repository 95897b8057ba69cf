package com.tordelix.android.ui.screens

/** Hour totals by category, with gross pay in cents. */
data class Totals(
    val regular: Double = 0.0,
    val overtime: Double = 0.0,
    val doubleTime: Double = 0.0,
    val total: Double = 0.0,
    val grossCents: Long = 0,
)
