/*
 * Tests the payroll rules in Shifts. First, a stream of raw clock and break events is stitched
 * into PayShift records. Then each shift's worked hours are split into regular, overtime and
 * double time under OvertimeRules. Meal-break compliance and penalty pay are judged under a
 * BreakPolicy. Most hour tests build PayShift values directly in UTC and pass policyOff, so only
 * the overtime rules shape the split. The meal tests use the default policy and a pay rate.
 */
package com.tordelix.core.rules

import com.tordelix.core.payroll.BreakLegPolicy
import com.tordelix.core.payroll.BreakPenaltyPolicy
import com.tordelix.core.payroll.BreakPeriod
import com.tordelix.core.payroll.BreakPolicy
import com.tordelix.core.payroll.BreakType
import com.tordelix.core.payroll.DEFAULT_BREAK_POLICY
import com.tordelix.core.payroll.OvertimeRules
import com.tordelix.core.payroll.Overrun
import com.tordelix.core.payroll.PayShift
import com.tordelix.core.payroll.RawTimeEvent
import com.tordelix.core.payroll.ShiftHours
import com.tordelix.core.payroll.Shifts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant
import java.time.ZoneOffset

class ShiftRulesTest {

    private val utc = ZoneOffset.UTC

    /** 2026-01-05 is a Monday; the default workweek starts on Sunday 2026-01-04. */
    private fun at(day: Int, hhmm: String): Instant = Instant.parse("2026-01-%02dT%s:00Z".format(day, hhmm))
    /**
     * Each event carries the site "site-" plus its user, so a built shift's siteId shows which
     * user's events it came from.
     */
    private fun ev(user: String, day: Int, hhmm: String, kind: String) = RawTimeEvent(user, at(day, hhmm), kind, "site-$user")

    /**
     * Builds a PayShift without going through buildShifts. The hours argument sets the end,
     * breakMinutes is the unpaid break, and each lunch pair is (offset in minutes from the start,
     * length in minutes). For example, (310.0, 30.0) on an 08:00 start becomes a LUNCH period from
     * 13:10 to 13:40.
     */
    private fun shift(
        day: Int, start: String, hours: Double, breakMinutes: Double = 0.0,
        lunches: List<Pair<Double, Double>> = emptyList(), user: String = "u1",
    ): PayShift {
        val s = at(day, start)
        val periods = lunches.map { (offset, mins) ->
            val b = s.plusSeconds((offset * 60).toLong())
            BreakPeriod(BreakType.LUNCH, b, b.plusSeconds((mins * 60).toLong()), mins, offset)
        }
        return PayShift(user, null, s, s.plusSeconds((hours * 3600).toLong()), breakMinutes, 0.0, 0.0, periods, emptyList(), false)
    }

    /**
     * Lists the buckets as total, regular, overtime, double time, which is the order every
     * expected list below uses.
     */
    private fun ShiftHours.split() = listOf(totalHours, regularHours, overtimeHours, doubleTimeHours)

    @Test
    fun buildShiftsStitchesEventsPerUser() {
        // The events are deliberately out of order, so buildShifts must sort them by time before
        // pairing starts with ends.
        val events = listOf(
            ev("u1", 5, "16:30", "clock_out"), // out of order on purpose
            ev("u1", 5, "08:00", "clock_in"),
            ev("u1", 5, "08:30", "auto_clock_in"), // ignored: shift already open
            ev("u1", 5, "07:00", "break_start"), // ignored: no open shift
            ev("u1", 5, "09:00", "break_end"), // ignored: nothing pending
            ev("u1", 5, "10:00", "break_start"),
            ev("u1", 5, "10:05", "break_start"), // replaces the pending start
            ev("u1", 5, "10:20", "break_end"),
            ev("u1", 5, "12:00", "lunch_start"),
            ev("u1", 5, "12:30", "lunch_end"),
            ev("u1", 5, "15:00", "break_start"), // still pending at clock-out: dropped
            ev("u1", 5, "17:00", "auto_clock_out"), // no open shift: dropped
            ev("u2", 5, "09:00", "auto_clock_in"),
            ev("u1", 5, "18:00", "clock_in"),
            ev("u1", 5, "18:10", "lunch_start"),
            ev("u1", 5, "18:55", "lunch_end"),
        )
        val out = Shifts.buildShifts(events)
        // Three shifts come out: u1's closed 08:00–16:30 shift, u1's 18:00 shift still open, and
        // u2's open shift.
        assertEquals(3, out.size)
        // The destructuring relies on u1's shifts coming back in start order.
        val (first, second) = out.filter { it.userId == "u1" }
        assertEquals(at(5, "08:00") to at(5, "16:30"), first.start to first.end)
        assertFalse(first.open)
        assertEquals("site-u1", first.siteId)
        // Offsets are measured from the shift start. The rest that starts at 10:05 (the 10:00
        // start was replaced) is 125 minutes in, and the 12:00 lunch is 240 minutes in.
        assertEquals(listOf(BreakType.REST to 125.0, BreakType.LUNCH to 240.0), first.periods.map { it.type to it.offsetMinutes })
        assertEquals(15.0, first.restMinutes, 1e-9)
        assertEquals(30.0, first.lunchMinutes, 1e-9)
        // Default policy: rest is paid, lunch is not; only strictly longer breaks overrun.
        assertEquals(30.0, first.breakMinutes, 1e-9)
        // The 15-minute rest (10:05–10:20) exceeds its 10-minute limit. The 30-minute lunch equals
        // its 30-minute limit, so it does not overrun.
        assertEquals(listOf(Overrun(BreakType.REST, 15.0, 10.0)), first.overruns)

        assertTrue(second.open)
        assertNull(second.end)
        // The 18:10–18:55 lunch runs 45 minutes against a 30-minute limit, and it is flagged even
        // though the shift has no end yet.
        assertEquals(listOf(Overrun(BreakType.LUNCH, 45.0, 30.0)), second.overruns)
        val u2 = out.single { it.userId == "u2" }
        assertTrue(u2.open)
        assertEquals(at(5, "09:00"), u2.start)
    }

    @Test
    fun unpaidBreakMinutesFollowThePolicy() {
        val events = listOf(
            ev("u1", 5, "08:00", "clock_in"), ev("u1", 5, "09:00", "break_start"), ev("u1", 5, "09:10", "break_end"),
            ev("u1", 5, "12:00", "lunch_start"), ev("u1", 5, "12:30", "lunch_end"), ev("u1", 5, "16:00", "clock_out"),
        )
        // Here the rest is unpaid and the lunch is paid, so breakMinutes is only the 10-minute
        // rest. Each break exactly meets its limit, so nothing overruns.
        val policy = BreakPolicy(BreakLegPolicy(false, 10.0), BreakLegPolicy(true, 30.0), BreakPenaltyPolicy(true, false))
        val s = Shifts.buildShifts(events, policy).single()
        assertEquals(10.0, s.breakMinutes, 1e-9)
        assertEquals(emptyList<Overrun>(), s.overruns)
    }

    @Test
    fun dailyOvertimeAndDoubleTimeStackAcrossShiftsOfTheDay() {
        val ca = OvertimeRules.california
        // 13 h worked in one go: 8 regular, 4 overtime, 1 double time.
        val one = Shifts.computeHours(listOf(shift(5, "06:00", 13.0)), ca, utc, policyOff).single()
        // Under the California rules, a 13-hour shift from 06:00 is regular up to 8 h, overtime
        // from 8 to 12 h, and double time after 12 h. The next case, 9 h minus 60 unpaid break
        // minutes, leaves 8 worked hours, all regular.
        assertEquals(listOf(13.0, 8.0, 4.0, 1.0), one.split())
        // Unpaid break minutes come off the worked hours.
        assertEquals(listOf(8.0, 8.0, 0.0, 0.0), Shifts.computeHours(listOf(shift(5, "08:00", 9.0, 60.0)), ca, utc, policyOff).single().split())
        // Two shifts on one day share the daily thresholds.
        val two = Shifts.computeHours(listOf(shift(5, "13:00", 6.0), shift(5, "06:00", 5.0)), ca, utc, policyOff)
        // The results come back in start order, so two[0] is the 06:00 five-hour shift even though
        // it was passed second.
        assertEquals(listOf(5.0, 5.0, 0.0, 0.0), two[0].split())
        // The 13:00 shift starts with 5 h already worked that day. Its first 3 h bring the day to
        // 8 regular hours, and the other 3 h are overtime. The federal case below has no daily
        // threshold, so all 13 h stay regular.
        assertEquals(listOf(6.0, 3.0, 3.0, 0.0), two[1].split())
        // Federal: no daily overtime at all.
        assertEquals(listOf(13.0, 13.0, 0.0, 0.0), Shifts.computeHours(listOf(shift(5, "06:00", 13.0)), OvertimeRules.federal, utc, policyOff).single().split())
    }

    @Test
    fun weeklyOvertimeOnlyCountsRegularHours() {
        // An exact 40 h week (Mon-Fri, 8 h a day) has no overtime at all.
        val week = (5..9).map { shift(it, "08:00", 8.0) }
        // Under the federal rules Friday brings the week to exactly 40 h, and only hours beyond 40
        // would be overtime.
        assertEquals(listOf(8.0, 8.0, 0.0, 0.0), Shifts.computeHours(week, OvertimeRules.federal, utc, policyOff).last().split())
        // These arguments are positional. The copy call names the first two as the daily overtime
        // and double-time thresholds and the last as weekStartDayOfWeek. The 16.0 acts as the
        // weekly limit on regular hours in the results below.
        val daily = OvertimeRules(8.0, 12.0, 16.0, false, 0)
        // Infinite daily thresholds leave only the weekly limit of 16 regular hours in force.
        val weekOnly = daily.copy(dailyOvertimeAfterHours = Double.POSITIVE_INFINITY, dailyDoubleTimeAfterHours = Double.POSITIVE_INFINITY)
        // With daily limits, Monday and Tuesday each give 8 regular and 1 overtime hour, so 16
        // regular hours are reached and all of Wednesday's 6 h are overtime.
        val monTueWed = listOf(shift(5, "08:00", 9.0), shift(6, "08:00", 9.0), shift(7, "08:00", 6.0))
        // Daily overtime does not count toward the week: Tuesday still has 8 regular hours, Wednesday has none.
        assertEquals(
            listOf(listOf(9.0, 8.0, 1.0, 0.0), listOf(9.0, 8.0, 1.0, 0.0), listOf(6.0, 0.0, 6.0, 0.0)),
            Shifts.computeHours(monTueWed, daily, utc, policyOff).map { it.split() },
        )
        // With no daily limit, Monday's 9 h all count toward 16. Tuesday gets the remaining 7
        // regular hours plus 2 overtime, and Wednesday is all overtime.
        assertEquals(
            listOf(listOf(9.0, 9.0, 0.0, 0.0), listOf(9.0, 7.0, 2.0, 0.0), listOf(6.0, 0.0, 6.0, 0.0)),
            Shifts.computeHours(monTueWed, weekOnly, utc, policyOff).map { it.split() },
        )
        // The next workweek (starting Sunday the 11th) starts from zero; with weekStartDayOfWeek = 1 it starts on Monday the 12th.
        val nextSun = monTueWed + shift(11, "08:00", 9.0)
        // With weekStartDayOfWeek 0, the Sunday shift opens a new week and starts from zero.
        assertEquals(listOf(9.0, 9.0, 0.0, 0.0), Shifts.computeHours(nextSun, weekOnly, utc, policyOff).last().split())
        // With weekStartDayOfWeek 1, the Sunday shift falls in the week that began on Monday,
        // where 16 regular hours are already used, so all 9 h are overtime.
        assertEquals(listOf(9.0, 0.0, 9.0, 0.0), Shifts.computeHours(nextSun, weekOnly.copy(weekStartDayOfWeek = 1), utc, policyOff).last().split())
    }

    @Test
    fun seventhConsecutiveDayInOneWorkweek() {
        // The fourth argument is true here and false in the earlier rules, and the
        // seventh-consecutive-day behavior below follows from it. An infinite third argument
        // removes the weekly limit.
        val noWeekly = OvertimeRules(8.0, 12.0, Double.POSITIVE_INFINITY, true, 0)
        // Sun 4th .. Sat 10th: the seventh day pays 8 h overtime then double time.
        val week = (4..10).map { shift(it, "08:00", 9.0) }
        // On the seventh day there are no regular hours. Of the 9 h, the first 8 are overtime and
        // the ninth is double time.
        assertEquals(listOf(9.0, 0.0, 8.0, 1.0), Shifts.computeHours(week, noWeekly, utc, policyOff).last().split())
        // Without a finite daily double-time threshold the seventh day is all overtime.
        val noDt = noWeekly.copy(dailyDoubleTimeAfterHours = Double.POSITIVE_INFINITY)
        // With no finite daily double-time threshold, all 9 h of the seventh day are overtime.
        assertEquals(listOf(9.0, 0.0, 9.0, 0.0), Shifts.computeHours(week, noDt, utc, policyOff).last().split())
        // Seven days that straddle the week start (Wed 7th .. Tue 13th) never reach a seventh day.
        val straddle = (7..13).map { shift(it, "08:00", 9.0) }
        // The week restarts on Sunday, so Tuesday is only the third day of its week and gets the
        // ordinary 8/1 daily split.
        assertEquals(listOf(9.0, 8.0, 1.0, 0.0), Shifts.computeHours(straddle, noWeekly, utc, policyOff).last().split())
    }

    /**
     * With penalties off, the hour tests above see only the overtime split. It is read only inside
     * test methods, after the instance is built, so declaring it below them is fine.
     */
    private val policyOff = DEFAULT_BREAK_POLICY.copy(penalties = BreakPenaltyPolicy(mealEnabled = false, restEnabled = false))

    /**
     * Uses the California rules with the default break policy, whose penalties are on, and a
     * regular rate of 1850 cents. One penalty hour therefore pays 1850.
     */
    private fun meal(s: PayShift) =
        Shifts.computeHours(listOf(s), OvertimeRules.california, utc, DEFAULT_BREAK_POLICY, regularRateCents = 1850).single()

    @Test
    fun mealBreakComplianceAndPenalty() {
        // Exactly 5 h requires no meal, because only shifts longer than 5 h do.
        val exactly5 = meal(shift(5, "08:00", 5.0))
        assertFalse(exactly5.mealCompliance.firstMealRequired)
        assertEquals(0L, exactly5.mealPenaltyPayCents)

        // Each case is a 6-hour shift from 08:00 with one meal problem. A start at minute 310 is
        // past the 300-minute mark, and 20 minutes is under 30. When both problems occur together
        // they produce a single combined reason, not two.
        val cases = mapOf(
            emptyList<Pair<Double, Double>>() to "no meal break on a shift over 5h",
            listOf(310.0 to 30.0) to "first meal started after the 5th hour",
            listOf(120.0 to 20.0) to "first meal under 30 min",
            listOf(310.0 to 20.0) to "no qualifying first meal within the 5th hour",
        )
        for ((lunches, reason) in cases) {
            // Every case yields one reason, one penalty hour and 1850 cents.
            val h = meal(shift(5, "08:00", 6.0, lunches = lunches))
            assertTrue(h.mealCompliance.firstMealRequired && h.mealCompliance.firstMealViolation)
            assertEquals(listOf(reason), h.mealCompliance.reasons)
            assertEquals(1.0, h.mealPenaltyHours, 0.0)
            assertEquals(1850L, h.mealPenaltyPayCents)
        }
        // A 30-minute lunch at minute 299 starts inside the fifth hour, so it qualifies.
        val ok = meal(shift(5, "08:00", 6.0, lunches = listOf(299.0 to 30.0)))
        assertFalse(ok.mealCompliance.firstMealViolation)
        assertEquals(0.0, ok.mealPenaltyHours, 0.0)

        // Over 10 h needs a second qualifying meal starting before minute 600.
        val oneMeal = meal(shift(5, "06:00", 11.0, lunches = listOf(120.0 to 30.0))).mealCompliance
        // On an 11-hour shift, the meal at minute 120 satisfies the first requirement, but the
        // second meal is missing.
        assertEquals(listOf(true, false, true, true), listOf(oneMeal.firstMealRequired, oneMeal.firstMealViolation, oneMeal.secondMealRequired, oneMeal.secondMealViolation))
        assertEquals(listOf("missing or non-qualifying second meal on a shift over 10h"), oneMeal.reasons)
        val none = meal(shift(5, "06:00", 11.0))
        // With both meals missing there are two penalty hours, and 2 × 1850 is 3700 cents.
        assertEquals(2.0, none.mealPenaltyHours, 0.0)
        assertEquals(3700L, none.mealPenaltyPayCents)
        // The second 30-minute meal starts at minute 420, before minute 600, so it qualifies.
        val two = meal(shift(5, "06:00", 11.0, lunches = listOf(120.0 to 30.0, 420.0 to 30.0)))
        assertFalse(two.mealCompliance.secondMealViolation)
        assertEquals(0.0, two.mealPenaltyHours, 0.0)

        // Penalties switched off: nothing required, nothing owed; no rate means no cents.
        val off = Shifts.computeHours(listOf(shift(5, "06:00", 11.0)), OvertimeRules.california, utc, policyOff, 1850).single()
        assertEquals(listOf(false, false), listOf(off.mealCompliance.firstMealRequired, off.mealCompliance.secondMealRequired))
        assertEquals(0L, Shifts.computeHours(listOf(shift(5, "06:00", 11.0)), OvertimeRules.california, utc).single().mealPenaltyPayCents)
    }
}
