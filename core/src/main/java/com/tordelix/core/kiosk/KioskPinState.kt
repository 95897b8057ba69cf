package com.tordelix.core.kiosk

/**
 * Empty by default, as clear returns; submittable from four characters.
 */
data class KioskPinState(
    val pin: String = "",
) {
    /** Number of masked dots to render (one per digit). */
    val maskLength: Int get() = pin.length

    /** Submit is allowed once the PIN meets the minimum length. */
    val isSubmittable: Boolean get() = pin.length >= KioskPinPad.MIN_LEN
}
