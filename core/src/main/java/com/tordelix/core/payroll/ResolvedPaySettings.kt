/*
 * Turns optional org pay settings into a complete cycle, anchor and zone, filling in defaults for
 * anything missing.
 */
package com.tordelix.core.payroll

import com.tordelix.core.model.OrgPaySettings
import java.time.ZoneId

data class ResolvedPaySettings(
    val cycle: PayCycle,
    val anchor: String,
    val zone: ZoneId,
) {
    companion object {
        fun fromOrg(org: OrgPaySettings?): ResolvedPaySettings {
            val cycle = PayCycle.from(org?.payCycle)
            val anchor = org?.payPeriodAnchor ?: "2026-01-04"
            // An unparseable timezone id also falls back to the default zone instead of throwing.
            val zone = runCatching { ZoneId.of(org?.timezone ?: "America/Los_Angeles") }
                .getOrElse { ZoneId.of("America/Los_Angeles") }
            return ResolvedPaySettings(cycle, anchor, zone)
        }
    }
}
