/*
 * Pure tests of the payroll rules: pay-period bounds, range text, per-field fallback of org pay
 * settings, the break-policy merge and flat-rate weekly pay. A period is computed from an instant
 * and a ResolvedPaySettings of cycle, anchor date and zone, and comes back as a pair of instants
 * at local midnight with the end exclusive. Every period check runs in Los Angeles so that the UTC
 * offset and the daylight-saving change show in the bounds. Money values are integer cents, while
 * hours and effective rates are doubles.
 */
package com.tordelix.core.rules

import com.tordelix.core.model.OrgPaySettings
import com.tordelix.core.payroll.BreakLegPolicy
import com.tordelix.core.payroll.BreakPenaltyPolicy
import com.tordelix.core.payroll.BreakPolicy
import com.tordelix.core.payroll.DEFAULT_BREAK_POLICY
import com.tordelix.core.payroll.FlatRate
import com.tordelix.core.payroll.FlatRatePay
import com.tordelix.core.payroll.PayCycle
import com.tordelix.core.payroll.PayPeriods
import com.tordelix.core.payroll.ResolvedPaySettings
import com.tordelix.core.payroll.resolveBreakPolicy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeParseException
import java.util.Locale

class PayrollRulesTest {

    private val la = ZoneId.of("America/Los_Angeles")

    /**
     * The default anchor, 2026-01-04, is also the anchor that fromOrg falls back to when the org
     * has no settings.
     */
    private fun period(now: String, cycle: PayCycle, anchor: String = "2026-01-04") =
        PayPeriods.currentPayPeriod(Instant.parse(now), ResolvedPaySettings(cycle, anchor, la))

    /** Local midnight of [date] in Los Angeles. */
    private fun mid(date: String) = java.time.LocalDate.parse(date).atStartOfDay(la).toInstant()

    @Test
    fun weeklyAndBiweeklyPeriodsCountFromTheAnchorInBothDirections() {
        // 2026-01-17 12:00 LA is day 13 after the anchor.
        assertEquals(mid("2026-01-04") to mid("2026-01-18"), period("2026-01-17T20:00:00Z", PayCycle.BIWEEKLY))
        // 23:59 local on the last day is still inside, although it is already the next day in UTC.
        assertEquals(mid("2026-01-04") to mid("2026-01-18"), period("2026-01-18T07:59:00Z", PayCycle.BIWEEKLY))
        // 08:00 UTC is local midnight at UTC−8, so this instant opens the next biweekly period.
        assertEquals(mid("2026-01-18") to mid("2026-02-01"), period("2026-01-18T08:00:00Z", PayCycle.BIWEEKLY))
        // Before the anchor: one day earlier falls in the period that ends on the anchor.
        assertEquals(mid("2025-12-21") to mid("2026-01-04"), period("2026-01-03T20:00:00Z", PayCycle.BIWEEKLY))
        // Weekly periods count from the anchor: 01-13 falls in the second week, 01-11 to 01-18.
        assertEquals(mid("2026-01-11") to mid("2026-01-18"), period("2026-01-13T20:00:00Z", PayCycle.WEEKLY))
        // 01-01 is three days before the anchor, so it falls in the week that ends on the anchor.
        assertEquals(mid("2025-12-28") to mid("2026-01-04"), period("2026-01-01T20:00:00Z", PayCycle.WEEKLY))
        // Across the DST change the end is still local midnight, 14 days minus one hour later.
        val (s, e) = period("2026-03-10T20:00:00Z", PayCycle.BIWEEKLY)
        assertEquals(mid("2026-03-01") to mid("2026-03-15"), s to e)
        assertEquals(14 * 24 - 1L, java.time.Duration.between(s, e).toHours())
    }

    @Test(expected = DateTimeParseException::class)
    fun malformedAnchorThrowsForAnchoredCycles() {
        // The anchor must be an ISO date; another format throws DateTimeParseException instead of
        // falling back.
        period("2026-01-17T20:00:00Z", PayCycle.WEEKLY, anchor = "01/04/2026")
    }

    @Test
    fun monthlyAndSemimonthlyPeriodsFollowTheCalendar() {
        // Monthly periods ignore the anchor and run from the first of one month to the first of
        // the next, including across a year end.
        assertEquals(mid("2026-02-01") to mid("2026-03-01"), period("2026-02-10T20:00:00Z", PayCycle.MONTHLY))
        assertEquals(mid("2026-12-01") to mid("2027-01-01"), period("2026-12-31T20:00:00Z", PayCycle.MONTHLY))
        // Semimonthly periods split at the 16th: the 15th belongs to the first half, and the 16th
        // starts the second half, which runs to the next month's first.
        assertEquals(mid("2026-02-01") to mid("2026-02-16"), period("2026-02-15T20:00:00Z", PayCycle.SEMIMONTHLY))
        assertEquals(mid("2026-02-16") to mid("2026-03-01"), period("2026-02-16T20:00:00Z", PayCycle.SEMIMONTHLY))
        assertEquals(mid("2026-12-16") to mid("2027-01-01"), period("2026-12-20T20:00:00Z", PayCycle.SEMIMONTHLY))
    }

    @Test
    fun formatRangeShowsTheLastIncludedDay() {
        // The expected text assumes US month names, so the default locale is pinned to US and
        // restored afterwards.
        val saved = Locale.getDefault()
        Locale.setDefault(Locale.US)
        try {
            // The end instant is exclusive, so the range prints the day before it: midnight on Jan
            // 18 shows as Jan 17.
            assertEquals("Jan 4 – Jan 17", PayPeriods.formatRange(mid("2026-01-04"), mid("2026-01-18"), la))
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun resolvedPaySettingsFallsBackPerField() {
        // Null settings give biweekly, anchor 2026-01-04 and Los Angeles.
        assertEquals(ResolvedPaySettings(PayCycle.BIWEEKLY, "2026-01-04", la), ResolvedPaySettings.fromOrg(null))
        assertEquals(
            ResolvedPaySettings(PayCycle.SEMIMONTHLY, "2026-02-01", ZoneId.of("America/New_York")),
            ResolvedPaySettings.fromOrg(OrgPaySettings("semimonthly", "2026-02-01", "America/New_York")),
        )
        // Unknown cycle and invalid zone fall back instead of throwing.
        assertEquals(
            ResolvedPaySettings(PayCycle.BIWEEKLY, "2026-02-01", la),
            ResolvedPaySettings.fromOrg(OrgPaySettings("fortnightly", "2026-02-01", "Mars/Olympus")),
        )
    }

    @Test
    fun breakPolicyDeepMergesOverDefaults() {
        val json = Json
        // Null, JSON null, an array and a primitive each yield the whole default policy.
        assertEquals(DEFAULT_BREAK_POLICY, resolveBreakPolicy(null))
        assertEquals(DEFAULT_BREAK_POLICY, resolveBreakPolicy(JsonNull))
        assertEquals(DEFAULT_BREAK_POLICY, resolveBreakPolicy(json.parseToJsonElement("[1,2]")))
        assertEquals(DEFAULT_BREAK_POLICY, resolveBreakPolicy(JsonPrimitive("x")))
        // rest and penalties are given in full, while lunch gives only paid, so its 30 minutes
        // come from the default.
        assertEquals(
            BreakPolicy(BreakLegPolicy(false, 15.0), BreakLegPolicy(true, 30.0), BreakPenaltyPolicy(false, true)),
            resolveBreakPolicy(
                json.parseToJsonElement(
                    """{"rest":{"paid":false,"minutes":15},"lunch":{"paid":true},
                       "penalties":{"meal_enabled":false,"rest_enabled":true}}""",
                ),
            ),
        )
        // Garbage fields keep their own fallback; neighbours still apply.
        assertEquals(
            BreakPolicy(BreakLegPolicy(true, 12.5), BreakLegPolicy(false, 30.0), DEFAULT_BREAK_POLICY.penalties),
            resolveBreakPolicy(
                json.parseToJsonElement(
                    """{"rest":{"paid":"maybe","minutes":12.5},"lunch":{"minutes":-5},"penalties":true}""",
                ),
            ),
        )
        // Built in memory because JSON text cannot hold Infinity; infinite minutes, a string for
        // minutes and a string for a flag are each refused, so every field keeps its default.
        assertEquals(
            DEFAULT_BREAK_POLICY,
            resolveBreakPolicy(buildJsonObject {
                put("rest", buildJsonObject { put("minutes", Double.POSITIVE_INFINITY) })
                put("lunch", buildJsonObject { put("minutes", "abc") })
                put("penalties", buildJsonObject { put("meal_enabled", "yes") })
            }),
        )
    }

    @Test
    fun flatRateTopsUpToMinimumWageAndPaysPremiumsAtTheEffectiveRate() {
        // Flat 10 h × $10 = $100 over 8 real hours: top-up to 8 × $16, effective $16/h.
        assertEquals(
            FlatRatePay(10.0, 10_000, 2_800, 12_800, 1600.0, 800 + 1_600, 3_200, 12_800 + 2_400 + 3_200),
            FlatRate.weekPay(10.0, 1000, 8.0, overtimeHours = 1.0, doubleTimeHours = 1.0, mealViolations = 2),
        )
        // Flat pay above the floor: no top-up, effective rate is flat pay / real hours.
        assertEquals(
            FlatRatePay(20.0, 25_000, 0, 25_000, 2500.0, 5_000, 0, 30_000),
            FlatRate.weekPay(20.0, 1250, 10.0, overtimeHours = 4.0, doubleTimeHours = 0.0, minWageCents = 2000),
        )
        // No real hours: no top-up base and every premium is zero.
        assertEquals(
            FlatRatePay(3.0, 3_000, 0, 3_000, 0.0, 0, 0, 3_000),
            FlatRate.weekPay(3.0, 1000, 0.0, overtimeHours = 2.0, doubleTimeHours = 1.0, mealViolations = 1),
        )
    }
}
