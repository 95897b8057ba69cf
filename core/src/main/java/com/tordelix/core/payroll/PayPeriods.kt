/*
 * Finds the pay period that contains an instant by converting it to a local date in the settings'
 * zone and snapping that date to the cycle's boundaries; periods come back as start-of-day
 * instants with an exclusive end, which formatRange then displays.
 */
package com.tordelix.core.payroll

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/** Pay-period calculations. */
object PayPeriods {

    /**
     * Anchor strings must match this pattern, or LocalDate.parse throws.
     */
    private val ymd = DateTimeFormatter.ofPattern("yyyy-MM-dd")

    fun currentPayPeriod(now: Instant = Instant.now(), settings: ResolvedPaySettings): Pair<Instant, Instant> {
        val zone = settings.zone
        val zdt = now.atZone(zone)
        val date = zdt.toLocalDate()
        return when (settings.cycle) {
            PayCycle.MONTHLY -> {
                val start = date.withDayOfMonth(1)
                // December rolls over to January 1 of the next year, since month 13 is invalid.
                val end = if (date.monthValue == 12)
                    LocalDate.of(date.year + 1, 1, 1)
                else
                    LocalDate.of(date.year, date.monthValue + 1, 1)
                start.atStartOfDay(zone).toInstant() to end.atStartOfDay(zone).toInstant()
            }
            PayCycle.SEMIMONTHLY -> {
                // Days 16 onward run to the first day of the next month; days 1–15 end at the
                // 16th.
                if (date.dayOfMonth >= 16) {
                    val start = date.withDayOfMonth(16)
                    val end = if (date.monthValue == 12)
                        LocalDate.of(date.year + 1, 1, 1)
                    else
                        LocalDate.of(date.year, date.monthValue + 1, 1)
                    start.atStartOfDay(zone).toInstant() to end.atStartOfDay(zone).toInstant()
                } else {
                    val start = date.withDayOfMonth(1)
                    val end = date.withDayOfMonth(16)
                    start.atStartOfDay(zone).toInstant() to end.atStartOfDay(zone).toInstant()
                }
            }
            PayCycle.WEEKLY -> {
                val anchor = LocalDate.parse(settings.anchor, ymd)
                val daysSince = ChronoUnit.DAYS.between(anchor, date).toInt()
                // Adding 7 keeps n in 0..6 for dates before the anchor: daysSince = -3 gives -3 %
                // 7 = -3, then 4, so the period started 4 days earlier.
                val n = ((daysSince % 7) + 7) % 7
                val start = date.minusDays(n.toLong())
                start.atStartOfDay(zone).toInstant() to start.plusDays(7).atStartOfDay(zone).toInstant()
            }
            PayCycle.BIWEEKLY -> {
                val anchor = LocalDate.parse(settings.anchor, ymd)
                val daysSince = ChronoUnit.DAYS.between(anchor, date).toInt()
                // Same offset as the weekly case but on a 14-day cycle, so n is 0..13.
                val n = ((daysSince % 14) + 14) % 14
                val start = date.minusDays(n.toLong())
                start.atStartOfDay(zone).toInstant() to start.plusDays(14).atStartOfDay(zone).toInstant()
            }
        }
    }

    fun formatRange(from: Instant, to: Instant, zone: ZoneId): String {
        // With no locale given, month abbreviations follow the default locale.
        val fmt = DateTimeFormatter.ofPattern("MMM d")
        val startText = from.atZone(zone).format(fmt)
        // The end is exclusive, so show the last second inside the range.
        val endDate = to.atZone(zone).minusSeconds(1).format(fmt)
        return "$startText – $endDate"
    }
}
