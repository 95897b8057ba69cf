/*
 * One timestamped event per user, with a string kind and an optional site.
 */
package com.tordelix.core.payroll

import java.time.Instant

data class RawTimeEvent(
    val userId: String,
    val occurredAt: Instant,
    val kind: String,
    val siteId: String?,
)
