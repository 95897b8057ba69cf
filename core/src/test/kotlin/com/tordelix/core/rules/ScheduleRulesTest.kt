/*
 * Pins the text and arithmetic of Availability and CoverFormat. Weekdays are indexed from Sunday =
 * 0. Minute-of-day values print on a 12-hour clock. Hour and minute inputs are clamped, and
 * windows get a length and a validity check. CoverFormat renders shift labels in a given zone.
 * Out-of-range inputs are asserted on purpose, so the "?" names, the clamping and the raw-string
 * fallback are part of what the tests fix.
 */
package com.tordelix.core.rules

import com.tordelix.core.schedule.Availability
import com.tordelix.core.schedule.CoverFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.ZoneId

class ScheduleRulesTest {

    @Test
    fun weekdaysRunFromSundayAndOutOfRangeIsUnknown() {
        assertEquals(listOf("Sunday", "Saturday", "?", "?"), listOf(0, 6, 7, -1).map(Availability::weekdayName))
        assertEquals(listOf("Sun", "Mon", "Sat", "?"), listOf(0, 1, 6, 7).map(Availability::weekdayShort))
    }

    @Test
    fun formatMinutesIsTwelveHourClock() {
        // Out-of-range minutes (−30, 1440, 2000) all print as 12:00 AM rather than wrapping.
        // Wrapped, −30 would be 11:30 PM and 2000 would be 9:20 AM.
        val cases = mapOf(
            0 to "12:00 AM", 59 to "12:59 AM", 570 to "9:30 AM", 719 to "11:59 AM", 720 to "12:00 PM",
            810 to "1:30 PM", 1439 to "11:59 PM", 1440 to "12:00 AM", -30 to "12:00 AM", 2000 to "12:00 AM",
        )
        // The minute count is the assertion message, so a failure names the case that broke.
        for ((min, text) in cases) assertEquals("$min", text, Availability.formatMinutes(min))
        // 540 is 9:00 AM and 1050 is 17:30, so the window reads 9:00 AM – 5:30 PM.
        assertEquals("9:00 AM – 5:30 PM", Availability.formatWindow(540, 1050))
    }

    @Test
    fun minutesConversionsClampInsteadOfCarrying() {
        assertEquals(810, Availability.toMinutes(13, 30))
        // 25 h 70 min is clamped to 1439 (23:59) rather than carried over into the next day.
        assertEquals(1439, Availability.toMinutes(25, 70))
        assertEquals(0, Availability.toMinutes(-1, -5))
        assertEquals(13 to 30, Availability.hourOf(810) to Availability.minuteOf(810))
        // hourOf and minuteOf also clamp, so 1440 reads back as 23:59 and −10 as 0:00.
        assertEquals(23 to 59, Availability.hourOf(1440) to Availability.minuteOf(1440))
        assertEquals(0 to 0, Availability.hourOf(-10) to Availability.minuteOf(-10))
    }

    @Test
    fun windowDurationAndValidity() {
        // 540 to 1050 is 510 minutes, which is 8.5 h. Equal or reversed ends give 0 rather than a
        // negative length.
        assertEquals(8.5, Availability.durationHours(540, 1050), 1e-9)
        assertEquals(0.0, Availability.durationHours(600, 600), 0.0)
        assertEquals(0.0, Availability.durationHours(1000, 600), 0.0)
        // A valid window starts at 0 or later, ends at 1440 or earlier, and starts strictly before
        // it ends. This is why 0–1440 and 1439–1440 pass, while 1440–1441, 0–0 and 600–600 fail.
        assertTrue(Availability.isValidWindow(0, 1440))
        assertTrue(Availability.isValidWindow(1439, 1440))
        for ((s, e) in listOf(600 to 600, 700 to 600, -1 to 600, 0 to 1441, 1440 to 1441, 0 to 0)) {
            assertFalse("$s-$e", Availability.isValidWindow(s, e))
        }
    }

    @Test
    fun coverShiftLabelInTheGivenZone() {
        val la = ZoneId.of("America/Los_Angeles")
        // Los Angeles is eight hours behind UTC in winter, so 17:00Z and 01:30Z the next day fall
        // on the same local Monday, and the label shows one date with a dot. In the next case,
        // 06:00+00:00 is 10 PM Monday local and 09:00−05:00 is 14:00Z, which is 6 AM Tuesday, so
        // both days are named. In the third case a value without seconds ("18:00") is accepted
        // too.
        assertEquals(
            "Mon, Jan 5 · 9:00 AM – 5:30 PM",
            CoverFormat.shiftLabel("2026-01-05T17:00:00Z", "2026-01-06T01:30:00Z", la),
        )
        // Offsets are accepted, and a shift crossing local midnight names both days.
        assertEquals(
            "Mon, Jan 5 10:00 PM – Tue, Jan 6 6:00 AM",
            CoverFormat.shiftLabel("2026-01-06T06:00:00+00:00", "2026-01-06T09:00:00-05:00", la),
        )
        // Space-separated local times are read as UTC.
        assertEquals(
            "Mon, Jan 5 · 9:00 AM – 10:00 AM",
            CoverFormat.shiftLabel("2026-01-05 17:00:00", "2026-01-05 18:00", la),
        )
        // If either end fails to parse, the label joins both raw strings, not just the bad one.
        assertEquals("soon – 2026-01-05T18:00:00Z", CoverFormat.shiftLabel("soon", "2026-01-05T18:00:00Z", la))
        assertEquals("2026-01-05T17:00:00Z – later", CoverFormat.shiftLabel("2026-01-05T17:00:00Z", "later", la))
    }
}
