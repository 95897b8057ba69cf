package com.tordelix.core.schedule

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Date formatting for cover requests. Shift bounds given as ISO instants are
 * shown as "<day, date> · <start> – <end>" in the given zone, or with both
 * days when start and end fall on different dates.
 */
object CoverFormat {

    /**
     * Locale.US keeps day names, month names and AM/PM in English whatever the device locale.
     */
    private val DAY = DateTimeFormatter.ofPattern("EEE, MMM d", Locale.US)
    private val TIME = DateTimeFormatter.ofPattern("h:mm a", Locale.US)

    fun shiftLabel(startIso: String, endIso: String, zone: ZoneId = ZoneId.systemDefault()): String {
        // If either bound fails to parse, both raw strings are shown unchanged.
        val start = parse(startIso, zone) ?: return "$startIso – $endIso"
        val end = parse(endIso, zone) ?: return "$startIso – $endIso"
        // Dates are compared after conversion to the zone, so a shift crossing local midnight
        // shows both days.
        return if (start.toLocalDate() == end.toLocalDate()) {
            "${start.format(DAY)} · ${start.format(TIME)} – ${end.format(TIME)}"
        } else {
            "${start.format(DAY)} ${start.format(TIME)} – ${end.format(DAY)} ${end.format(TIME)}"
        }
    }

    private fun parse(iso: String, zone: ZoneId): ZonedDateTime? =
        runCatching { Instant.parse(iso).atZone(zone) }.getOrNull()
            ?: runCatching {
                // Fallback: a space-separated local date-time, taken as UTC.
                val t = iso.replace(' ', 'T')
                // Space-separated input has no offset, so it is read as UTC before being shifted
                // into the zone.
                LocalDateTime.parse(t).atZone(ZoneId.of("UTC")).withZoneSameInstant(zone)
            }.getOrNull()
}
