package com.tordelix.core.payroll

enum class PayCycle(val raw: String) {
    WEEKLY("weekly"),
    BIWEEKLY("biweekly"),
    SEMIMONTHLY("semimonthly"),
    MONTHLY("monthly");

    companion object {
        /**
         * Unknown or empty strings fall back to BIWEEKLY rather than failing.
         */
        fun from(raw: String?): PayCycle = entries.firstOrNull { it.raw == raw } ?: BIWEEKLY
    }
}
