/*
 * Pure tests, with no backend, of three rule objects: the location-consent check, the kiosk PIN
 * pad and the codec for punches queued offline. KioskPinPad works as a reducer, where each press,
 * backspace or clear returns a new KioskPinState, so the tests thread the state through a var.
 * PendingPunchCodec turns a TimeEvent into JSON for storage and back, and orders stored punches
 * for flushing.
 */
package com.tordelix.core.rules

import com.tordelix.core.consent.LocationConsent
import com.tordelix.core.kiosk.KioskPinPad
import com.tordelix.core.kiosk.KioskPinState
import com.tordelix.core.model.TimeEvent
import com.tordelix.core.offline.PendingPunch
import com.tordelix.core.offline.PendingPunchCodec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConsentKioskCodecTest {

    @Test
    fun locationConsentNeedsCurrentVersionForTheSameUser() {
        val v = LocationConsent.VERSION
        assertTrue(LocationConsent.allowsGeofencing("u1", v, "u1"))
        assertTrue(LocationConsent.allowsGeofencing("u1", v, null)) // no signed-in user: id match skipped
        assertFalse(LocationConsent.allowsGeofencing(null, v, null))
        // Empty ids count as no consent even though both sides are equal.
        assertFalse(LocationConsent.allowsGeofencing("", v, ""))
        assertFalse(LocationConsent.allowsGeofencing("u1", null, "u1"))
        assertFalse(LocationConsent.allowsGeofencing("u1", "", "u1"))
        // A version string other than LocationConsent.VERSION is refused.
        assertFalse(LocationConsent.allowsGeofencing("u1", "2025-01-01", "u1"))
        assertFalse(LocationConsent.allowsGeofencing("u1", v, "u2"))
    }

    @Test
    fun pinPadAcceptsDigitsUpToEight() {
        var s = KioskPinState()
        // Letters, spaces and dashes are dropped, so only 1, 2 and 3 reach the pin.
        for (c in "12a3 -") s = KioskPinPad.press(s, c)
        assertEquals("123", s.pin)
        // Three digits cannot be submitted; the fourth digit makes the pin submittable.
        assertFalse(s.isSubmittable)
        s = KioskPinPad.press(s, '0')
        assertTrue(s.isSubmittable)
        // After 1230 the pad takes four more digits, 9876, and ignores the 5 and 4, which caps the
        // pin at eight digits.
        for (c in "987654") s = KioskPinPad.press(s, c)
        assertEquals("12309876", s.pin)
        s = KioskPinPad.backspace(s)
        assertEquals("1230987", s.pin)
        // Backspace on an empty pin returns an equal empty state instead of failing, and clear
        // resets to the default state.
        assertEquals(KioskPinState(), KioskPinPad.backspace(KioskPinState()))
        assertEquals(KioskPinState(), KioskPinPad.clear(s))
    }

    @Test
    fun pendingPunchRoundTripKeepsEveryField() {
        val event = TimeEvent(
            orgId = "o1", userId = "u1", kind = "auto_clock_in", source = "geofence", lat = 34.05, lng = -118.25,
            accuracyM = 12.5f, batteryPct = 80, metadata = buildJsonObject { put("dwell_s", 30) },
        )
        val json = PendingPunchCodec.encode(event)
        // The generated client_event_id and occurred_at are stored, so a replay keeps the same identity and time.
        assertEquals(event, PendingPunchCodec.decode(json))
        val obj = Json.parseToJsonElement(json).jsonObject
        // The id is stored as a JSON string, and toString keeps its quotes, hence the trim.
        assertEquals(event.clientEventId, obj["client_event_id"]?.toString()?.trim('"'))
        // A null site is written as an explicit JSON null, not left out.
        assertEquals(JsonNull, obj["site_id"])
        // Unknown keys from another app version do not block the flush.
        val extra = json.dropLast(1) + ""","future_field":{"x":1}}"""
        assertEquals(event, PendingPunchCodec.decode(extra))
    }

    @Test
    fun flushOrderSortsBySeqThenCreatedAndIsStable() {
        // Entries sort on the first field, then the third: b (1) leads, then c and d (2, 100),
        // then a (2, 500).
        val a = PendingPunch(2, "clock_out", 500, "a")
        val b = PendingPunch(1, "clock_in", 900, "b")
        val c = PendingPunch(2, "clock_out", 100, "c")
        val d = PendingPunch(2, "clock_out", 100, "d")
        assertEquals(listOf("b", "c", "d", "a"), PendingPunchCodec.flushOrder(listOf(a, b, c, d)).map { it.payloadJson })
        // c and d tie on both keys, so their input order decides, and d comes before c when it is
        // given first.
        assertEquals(listOf("b", "d", "c", "a"), PendingPunchCodec.flushOrder(listOf(d, a, c, b)).map { it.payloadJson })
    }
}
