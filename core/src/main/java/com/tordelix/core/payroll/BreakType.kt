/*
 * Names the two break kinds, rest and lunch, that break periods carry.
 */
package com.tordelix.core.payroll

enum class BreakType {
    REST,
    LUNCH,
}
