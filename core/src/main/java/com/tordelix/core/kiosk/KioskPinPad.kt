package com.tordelix.core.kiosk

/**
 * Pure state transitions for the kiosk keypad: digit accumulation, backspace and clear.
 */
object KioskPinPad {
    const val MIN_LEN = 4
    const val MAX_LEN = 8

    /** Append a digit, ignoring non-digits and capping at [MAX_LEN]. */
    fun press(state: KioskPinState, key: Char): KioskPinState {
        if (key !in '0'..'9') return state
        // At eight digits, further presses return the state unchanged.
        if (state.pin.length >= MAX_LEN) return state
        return state.copy(pin = state.pin + key)
    }

    /** Remove the last digit (no-op when empty). */
    fun backspace(state: KioskPinState): KioskPinState {
        if (state.pin.isEmpty()) return state
        return state.copy(pin = state.pin.dropLast(1))
    }

    /**
     * Ignores the incoming state and always returns a fresh default with an empty pin.
     */
    fun clear(@Suppress("UNUSED_PARAMETER") state: KioskPinState): KioskPinState = KioskPinState()
}
