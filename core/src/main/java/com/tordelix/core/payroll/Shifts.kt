/*
 * Turns per-user clock events into PayShift records, then splits each shift's worked time into
 * regular, overtime and double-time hours and adds meal-break penalties. buildShifts walks each
 * user's events in time order. It keeps one open shift plus pending rest and lunch starts;
 * pushBreak records matched break pairs and finalize totals them against the BreakPolicy.
 * computeHours groups those shifts by user, counts consecutive worked days within each workweek,
 * and allocates hours in 0.01-hour steps against daily and weekly totals shared across that user's
 * shifts. Shifts without an end are measured up to the current clock, so their results depend on
 * when the call is made.
 */
package com.tordelix.core.payroll

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong

/**
 * Shift stitching — turns a chronological stream of normalized time events
 * into contiguous shift blocks, deducting breaks/lunch per the policy.
 */
object Shifts {

    /**
     * Converts elapsed seconds to hours; the two minute thresholds below are the meal-rule
     * cutoffs, compared against minutes.
     */
    private const val HOUR_SECONDS = 3600.0
    private const val FIVE_HOURS_MIN = 300.0
    private const val TEN_HOURS_MIN = 600.0
    /** Sums of 0.01 h steps drift past a threshold they reach exactly; compare with this slack. */
    private const val EPSILON = 1e-9
    /**
     * Zero-padded year-month-day keys sort lexically in calendar order, which the consecutive-day
     * pass relies on.
     */
    private val ymdFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd")

    /**
     * Stitch raw clock events into PAY shifts per user.
     *
     * Rules:
     * * `clock_in`/`auto_clock_in` opens a shift (first one wins if already open).
     * * `clock_out`/`auto_clock_out` closes it.
     * * `break_start`/`break_end` and `lunch_start`/`lunch_end` record breaks
     *   within the open shift; they never open/close a shift.
     */
    fun buildShifts(
        events: List<RawTimeEvent>,
        policy: BreakPolicy = DEFAULT_BREAK_POLICY,
    ): List<PayShift> {
        // Group by user, process chronologically.
        val byUser = events.groupBy { it.userId }

        // Output is ordered by user, in the order each user first appears, then by shift close
        // time; a shift still open at the end of the stream comes last for its user.
        val out = mutableListOf<PayShift>()
        for ((userId, list) in byUser) {
            // sortedBy is stable, so events with the same instant keep their input order, and that
            // order decides which branch of the when below fires first.
            val sorted = list.sortedBy { it.occurredAt }

            // A null open means no shift is in progress; open, openBreaks, both pending starts and
            // siteId are reset together whenever a shift opens or closes.
            var open: Instant? = null
            var openBreaks: MutableList<BreakPeriod> = mutableListOf()
            var pendingBreak: Instant? = null
            var pendingLunch: Instant? = null
            var siteId: String? = null

            for (e in sorted) {
                when {
                    isClockIn(e.kind) -> {
                        // A clock-in while a shift is open is ignored, so both the start time and
                        // the site come from the first clock-in.
                        if (open == null) {
                            open = e.occurredAt
                            openBreaks = mutableListOf()
                            pendingBreak = null
                            pendingLunch = null
                            siteId = e.siteId
                        }
                    }
                    isClockOut(e.kind) -> {
                        // A clock-out with no open shift is ignored.
                        if (open != null) {
                            val finished = finalize(
                                userId = userId,
                                siteId = siteId,
                                start = open,
                                end = e.occurredAt,
                                breaks = openBreaks,
                                open = false,
                                policy = policy,
                            )
                            out.add(finished)
                            // A fresh break list is assigned, and break starts still pending at
                            // clock-out are discarded; neither carries into the next shift.
                            open = null
                            openBreaks = mutableListOf()
                            pendingBreak = null
                            pendingLunch = null
                            siteId = null
                        }
                    }
                    // A second break_start before its end overwrites the earlier start, and any
                    // break event outside an open shift falls through the when and is ignored.
                    e.kind == "break_start" && open != null -> pendingBreak = e.occurredAt
                    // A break_end with no pending start is dropped.
                    e.kind == "break_end" && open != null && pendingBreak != null -> {
                        pushBreak(openBreaks, open, BreakType.REST, pendingBreak, e.occurredAt)
                        pendingBreak = null
                    }
                    e.kind == "lunch_start" && open != null -> pendingLunch = e.occurredAt
                    e.kind == "lunch_end" && open != null && pendingLunch != null -> {
                        pushBreak(openBreaks, open, BreakType.LUNCH, pendingLunch, e.occurredAt)
                        pendingLunch = null
                    }
                }
            }

            // Open shift at end of stream.
            if (open != null) {
                // Still open at the end of the user's events: it is emitted with no end and open =
                // true.
                out.add(
                    finalize(
                        userId = userId,
                        siteId = siteId,
                        start = open,
                        end = null,
                        breaks = openBreaks,
                        open = true,
                        policy = policy,
                    ),
                )
            }

        }
        return out
    }

    private fun pushBreak(
        openBreaks: MutableList<BreakPeriod>,
        shiftStart: Instant?,
        type: BreakType,
        start: Instant,
        end: Instant,
    ) {
        if (shiftStart == null) return
        // Break length in minutes, clamped to zero if end precedes start; for example, 10:00 to
        // 10:15 gives 15.0.
        val minutes = max(
            0.0,
            ((end.toEpochMilli() - start.toEpochMilli()) / 60000.0),
        )
        // Minutes from shift start to break start; for example, a shift opened at 08:00 with lunch
        // at 12:30 gives 270.0. Meal compliance tests this against the 5-hour and 10-hour windows.
        val offset = max(0.0, ((start.toEpochMilli() - shiftStart.toEpochMilli()) / 60000.0))
        openBreaks.add(
            BreakPeriod(
                type,
                start,
                end,
                minutes,
                offset,
            ),
        )
    }

    private fun finalize(
        userId: String,
        siteId: String?,
        start: Instant,
        end: Instant?,
        breaks: List<BreakPeriod>,
        open: Boolean,
        policy: BreakPolicy,
    ): PayShift {
        var restMinutes = 0.0
        var unpaidMinutes = 0.0
        var lunchMinutes = 0.0
        val overruns = mutableListOf<Overrun>()

        for (b in breaks) {
            if (b.type == BreakType.REST) {
                restMinutes += b.minutes
                // Only unpaid break types count toward unpaidMinutes; for example, a paid
                // 10-minute rest plus an unpaid 30-minute lunch gives rest 10, lunch 30, unpaid
                // 30.
                if (!policy.rest.paid) unpaidMinutes += b.minutes
                // An overrun needs strictly more than the allowance, so a break exactly at the
                // limit is not flagged.
                if (b.minutes > policy.rest.minutes) {
                    overruns.add(
                        Overrun(
                            BreakType.REST,
                            b.minutes,
                            policy.rest.minutes,
                        ),
                    )
                }
            } else {
                // Every non-REST break type is totalled as lunch.
                lunchMinutes += b.minutes
                if (!policy.lunch.paid) unpaidMinutes += b.minutes
                if (b.minutes > policy.lunch.minutes) {
                    overruns.add(
                        Overrun(
                            BreakType.LUNCH,
                            b.minutes,
                            policy.lunch.minutes,
                        ),
                    )
                }
            }
        }

        return PayShift(
            userId,
            siteId,
            start,
            end,
            unpaidMinutes,
            restMinutes,
            lunchMinutes,
            breaks,
            overruns,
            open,
        )
    }

    /**
     * Compute stacked daily/weekly overtime for a set of shifts.
     * Cross-shift accumulation by calendar day and workweek is applied.
     */
    fun computeHours(
        shifts: List<PayShift>,
        rules: OvertimeRules,
        zone: ZoneId,
        policy: BreakPolicy = DEFAULT_BREAK_POLICY,
        regularRateCents: Long? = null,
    ): List<ShiftHours> {
        val byUser = shifts.groupBy { it.userId }
        val result = mutableListOf<ShiftHours>()

        for (userShifts in byUser.values) {
            // Shifts are processed in start order so the running daily and weekly totals
            // accumulate chronologically.
            val sorted = userShifts.sortedBy { it.start }

            // Per-calendar-day worked hours.
            val dayWorked = sorted.groupBy { localDate(it.start, zone) }
                .mapValues { (_, s) -> s.fold(0.0) { acc, sh ->
                    val end = sh.end ?: Instant.now()
                    // Each shift's hours minus break minutes, floored at zero, are summed under
                    // its local start date; a shift crossing midnight belongs wholly to its start
                    // date.
                    val dur = (end.toEpochMilli() - sh.start.toEpochMilli()) / 1000.0 / HOUR_SECONDS
                    acc + max(0.0, dur - sh.breakMinutes / 60.0)
                } }

            // Consecutive-day run per calendar day.
            val consecutive = mutableMapOf<String, Int>()
            // Consecutive-day runs are counted over the sorted date keys of days that have shifts.
            var prevDay: String? = null
            var prevWeek: String? = null
            var run = 0
            for (day in dayWorked.keys.sorted()) {
                val week = weekStartOfDay(day, rules.weekStartDayOfWeek)
                // The run grows only when the previous worked day is the calendar day before and
                // lies in the same workweek. For example, with weeks starting Sunday, working
                // Sunday through Saturday gives Saturday a run of 7, and the next Sunday restarts
                // at 1.
                run = if (prevDay != null && nextDay(prevDay) == day && week == prevWeek) run + 1 else 1
                consecutive[day] = run
                prevDay = day
                prevWeek = week
            }

            // Running totals carried across this user's shifts.
            val dailyHours = mutableMapOf<String, Double>()
            val weeklyHours = mutableMapOf<String, Double>()

            for (s in sorted) {
                val end = s.end ?: Instant.now()
                // The whole shift is charged to the day and week of its start.
                val day = localDate(s.start, zone)
                val week = weekKey(s.start, zone, rules.weekStartDayOfWeek)

                val dur = (end.toEpochMilli() - s.start.toEpochMilli()) / 1000.0 / HOUR_SECONDS
                val worked = max(0.0, dur - s.breakMinutes / 60.0)

                // Step through the shift in 0.01-hour increments.
                val stepHours = 0.01
                // An infinite double-time threshold turns off seventh-day double time.
                val dailyDt = rules.dailyDoubleTimeAfterHours.isFinite()

                var regular = 0.0
                var ot = 0.0
                var dt = 0.0
                var remaining = worked
                val seventhRule = rules.seventhConsecutiveDayRule
                val startStreak = consecutive[day] ?: 0

                // The last step may be smaller than 0.01. Worked example: 9.0 h with daily
                // overtime after 8 and double time after 12 gives 8 h regular and 1 h overtime,
                // because dayHours passes 8 + EPSILON from step 801.
                while (remaining > 0) {
                    val step = min(stepHours, remaining)
                    var bucket: Bucket

                    // On a day whose run has reached 7, every step is overtime, or double time
                    // past 8 hours of that day when dailyDt holds.
                    val seventh = seventhRule && startStreak >= 7

                    val dayHours = (dailyHours[day] ?: 0.0) + step

                    bucket = when {
                        // The seventh-day double-time cutoff is a fixed 8 hours, not the rules'
                        // daily double-time threshold.
                        seventh && dayHours > 8 && dailyDt -> Bucket.DT
                        seventh -> Bucket.OT
                        dayHours > rules.dailyDoubleTimeAfterHours + EPSILON -> Bucket.DT
                        dayHours > rules.dailyOvertimeAfterHours + EPSILON -> Bucket.OT
                        else -> Bucket.REG
                    }

                    // Weekly OT overlay — only bumps still-regular time.
                    if (bucket == Bucket.REG) {
                        // Only steps still regular add to the week total, so daily overtime never
                        // counts toward weekly overtime. With a 40-hour week, regular steps after
                        // 40 weekly hours become OT, and they are still added to weeklyHours.
                        val weekHours = (weeklyHours[week] ?: 0.0) + step
                        if (weekHours > rules.weeklyOvertimeAfterHours + EPSILON) bucket = Bucket.OT
                        weeklyHours[week] = weekHours
                    }

                    when (bucket) {
                        Bucket.REG -> regular += step
                        Bucket.OT -> ot += step
                        Bucket.DT -> dt += step
                    }

                    // The day total advances for every bucket, so later shifts on the same day
                    // continue from it.
                    dailyHours[day] = dayHours
                    remaining -= step
                }

                val (meal, penalty) = evaluateMealCompliance(s, policy)

                // The penalty is in hours times the rate; for example, 2500 cents × 2.0 gives
                // 5000. With no rate it is 0.
                val penaltyCents = if (regularRateCents != null) {
                    (regularRateCents * penalty).roundToLong()
                } else 0L

                result.add(
                    ShiftHours(
                        s,
                        round2(worked),
                        round2(regular),
                        round2(ot),
                        round2(dt),
                        penalty,
                        penaltyCents,
                        meal,
                    ),
                )
            }
        }

        // Results from all users are merged into a single list ordered by shift start.
        return result.sortedBy { it.shift.start }
    }

    private enum class Bucket { REG, OT, DT }

    private fun evaluateMealCompliance(
        shift: PayShift,
        policy: BreakPolicy,
    ): Pair<MealCompliance, Double> {
        val messages = mutableListOf<String>()
        // With meal penalties disabled, every flag is false and the penalty is zero.
        if (!policy.penalties.mealEnabled) {
            return MealCompliance(false, false, false, false, emptyList()) to 0.0
        }
        val shiftEnd = shift.end ?: Instant.now()
        // Elapsed clock minutes including breaks, so break time counts toward the 5-hour and
        // 10-hour thresholds.
        val totalMinutes = max(0.0, ((shiftEnd.toEpochMilli() - shift.start.toEpochMilli()) / 60000.0))
        val minMins = policy.lunch.minutes
        // Only lunch periods can qualify; rest breaks never satisfy a meal requirement.
        val lunchBreaks = shift.periods.filter { it.type == BreakType.LUNCH }.sortedBy { it.offsetMinutes }
        var penaltyHours = 0.0

        // A first meal is required only for shifts strictly over 300 minutes; exactly 5 hours
        // needs none.
        val requiresFirst = totalMinutes > FIVE_HOURS_MIN
        // A qualifying meal starts before minute 300 of the shift and lasts at least the lunch
        // allowance.
        val firstMissed = requiresFirst &&
            lunchBreaks.none { it.offsetMinutes < FIVE_HOURS_MIN && it.minutes >= minMins }
        if (requiresFirst) {
            if (firstMissed) {
                // Messages are checked in order. With a 30-minute minimum, a 30-minute lunch at
                // offset 320 gives "started after the 5th hour", and a 20-minute lunch at offset
                // 200 gives "under 30 min".
                if (lunchBreaks.isEmpty()) messages.add("no meal break on a shift over 5h")
                else if (lunchBreaks.any { it.minutes >= minMins }) messages.add("first meal started after the 5th hour")
                else if (lunchBreaks.any { it.offsetMinutes < FIVE_HOURS_MIN }) messages.add(
                    "first meal under ${fmtMin(minMins)} min",
                )
                else messages.add("no qualifying first meal within the 5th hour")
                // A missed first meal adds one penalty hour.
                penaltyHours += 1
            }
        }

        val requiresSecond = totalMinutes > TEN_HOURS_MIN
        // Two qualifying lunches must start before minute 600. For example, an 11-hour shift with
        // one qualifying lunch at offset 240 counts 1, which is below 2, so another penalty hour
        // is added, up to 2 in total.
        val secondMissed = requiresSecond &&
            lunchBreaks.count { it.offsetMinutes < TEN_HOURS_MIN && it.minutes >= minMins } < 2
        if (secondMissed) {
            messages.add("missing or non-qualifying second meal on a shift over 10h")
            penaltyHours += 1
        }

        return MealCompliance(
            requiresFirst,
            firstMissed,
            requiresSecond,
            secondMissed,
            messages,
        ) to penaltyHours
    }

    /**
     * Rounds half up to cents of an hour; for example, 8.3349 becomes 833.49, then 833, then 8.33.
     */
    private fun round2(n: Double): Double = (n * 100).roundToLong() / 100.0
    /**
     * Whole values print without a fraction: 30.0 gives "30", and 22.5 gives "22.5".
     */
    private fun fmtMin(n: Double): String {
        val v = n.toLong()
        return if (v.toDouble() == n) v.toString() else n.toString()
    }

    private fun isClockIn(kind: String) = kind == "clock_in" || kind == "auto_clock_in"
    private fun isClockOut(kind: String) = kind == "clock_out" || kind == "auto_clock_out"

    private fun localDate(t: Instant, zone: ZoneId): String = t.atZone(zone).toLocalDate().format(ymdFmt)

    private fun nextDay(ymd: String): String =
        LocalDate.parse(ymd).plusDays(1).format(ymdFmt)

    /**
     * Returns the date key of the week start containing t in the given zone.
     */
    private fun weekKey(t: Instant, zone: ZoneId, weekStartDow: Int): String {
        val d = t.atZone(zone).toLocalDate()
        // The ISO weekday (Monday=1 … Sunday=7) is mapped so that Sunday becomes 0.
        val jsDow = d.dayOfWeek.value % 7 // 0=Sun ... 6=Sat
        // Kotlin's % can return a negative value, so 7 is added before the second modulo. For
        // example, with weeks starting Monday (1), a Sunday gives (0−1)%7 = −1, which becomes 6,
        // so the key steps back 6 days to Monday.
        val off = ((jsDow - weekStartDow) % 7 + 7) % 7
        return d.minusDays(off.toLong()).format(ymdFmt)
    }

    /**
     * The date key is anchored at UTC midnight and read back in UTC, so the same calendar date
     * goes through weekKey whatever the shift zone was.
     */
    private fun weekStartOfDay(ymd: String, weekStartDow: Int): String =
        weekKey(LocalDate.parse(ymd).atStartOfDay().atZone(ZoneId.of("UTC")).toInstant(), ZoneId.of("UTC"), weekStartDow)
}
