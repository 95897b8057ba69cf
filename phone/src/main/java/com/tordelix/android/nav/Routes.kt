package com.tordelix.android.nav

/**
 * Navigation-route strings and route patterns.
 */
internal object Routes {
    /** Invite-accept route: `invite/{token}` */
    const val INVITE = "invite/{token}"

    /** Sign-in screen. */
    const val LOGIN = "login"

    /**
     * Plain routes take no arguments; each string must stay unique across this object.
     */
    const val TODAY = "today"
    const val SCHEDULE = "schedule"
    const val TIMESHEET = "timesheet"
    const val BOOKED_HOURS = "booked-hours"
    const val MESSAGES = "messages"
    const val NOTIFICATIONS = "notifications"
    const val PROFILE = "profile"

    // Nested messaging destinations
    const val NEW_CONVERSATION = "messages/new"
    /**
     * conversationId is a path argument; renaming it breaks whatever reads the argument by that
     * name.
     */
    const val THREAD = "thread/{conversationId}"

    const val OPEN_SHIFTS = "open-shifts"
    const val TIME_OFF = "time-off"
    const val AVAILABILITY = "availability"

    /** Kiosk shared-device route. */
    const val KIOSK = "kiosk"
}
