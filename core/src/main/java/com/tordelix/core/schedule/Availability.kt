package com.tordelix.core.schedule

/**
 * Availability helpers. Weekdays run **0 = Sunday … 6 = Saturday**, with
 * minutes measured from midnight.
 */
object Availability {

    val WEEKDAY_NAMES = listOf(
        "Sunday", "Monday", "Tuesday", "Wednesday",
        "Thursday", "Friday", "Saturday",
    )
    val WEEKDAY_SHORT = listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")

    /**
     * Weekdays outside 0..6 give "?" instead of throwing.
     */
    fun weekdayName(weekday: Int): String =
        if (weekday in 0..6) WEEKDAY_NAMES[weekday] else "?"

    fun weekdayShort(weekday: Int): String =
        if (weekday in 0..6) WEEKDAY_SHORT[weekday] else "?"

    /** Format minutes-from-midnight as a 12-hour wall-clock time, e.g. "9:30 AM". */
    fun formatMinutes(min: Int): String {
        // Input is clamped to 0..1440, and the modulo folds 1440 back to 0, so end-of-day prints
        // as "12:00 AM". Example: 810 gives h=13, so "1:30 PM".
        val m = min.coerceIn(0, 24 * 60) % (24 * 60)
        val h = m / 60
        val mm = m % 60
        val ampm = if (h < 12) "AM" else "PM"
        val h12 = when {
            h == 0 -> 12
            h > 12 -> h - 12
            else -> h
        }
        return "%d:%02d %s".format(h12, mm, ampm)
    }

    fun formatWindow(startMin: Int, endMin: Int): String =
        "${formatMinutes(startMin)} – ${formatMinutes(endMin)}"

    /**
     * Out-of-range parts are clamped, not carried: toMinutes(25, 70) = 23*60 + 59 = 1439.
     */
    fun toMinutes(hour: Int, minute: Int): Int =
        hour.coerceIn(0, 23) * 60 + minute.coerceIn(0, 59)

    /**
     * Clamping to 1439 makes 1440 read as hour 23, never 24.
     */
    fun hourOf(min: Int): Int = min.coerceIn(0, 24 * 60 - 1) / 60
    fun minuteOf(min: Int): Int = min.coerceIn(0, 24 * 60 - 1) % 60

    /** Duration of a window in hours. */
    fun durationHours(startMin: Int, endMin: Int): Double =
        if (endMin > startMin) (endMin - startMin) / 60.0 else 0.0

    /** A window is valid when 0 ≤ start < end ≤ 24h. */
    fun isValidWindow(startMin: Int, endMin: Int): Boolean =
        startMin in 0..(24 * 60 - 1) && endMin in 1..(24 * 60) && startMin < endMin
}
