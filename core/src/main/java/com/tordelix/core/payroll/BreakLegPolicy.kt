/*
 * One break leg's settings: whether it is paid, and its minutes.
 */
package com.tordelix.core.payroll

data class BreakLegPolicy(val paid: Boolean, val minutes: Double)
