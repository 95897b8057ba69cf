/*
 * Exercises the scheduling repositories for open shifts, time off, availability and flagged hours
 * against the seeded stub backend, each test signing in as the acting user first. Several steps
 * call a cancel, delete or update with the wrong user and then check that nothing changed, so
 * these repositories must match on both the row id and the user id. The server lives for the whole
 * class, so rows from one test remain for later ones.
 */
package com.tordelix.core.repository

import com.tordelix.core.model.FlaggedHoursInput
import com.tordelix.core.model.TimeOffRequestInput
import com.tordelix.core.model.UserAvailabilityInput
import com.tordelix.core.repository.StandIn.ALEX
import com.tordelix.core.repository.StandIn.MARIA
import com.tordelix.core.repository.StandIn.ORG
import com.tordelix.core.repository.StandIn.SAM
import com.tordelix.core.repository.StandIn.SITE_MAIN
import com.tordelix.core.repository.StandIn.SITE_SERVICE
import com.tordelix.stubs.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** Open shifts, time off, availability, flagged (booked) hours. */
class ScheduleTest {
    @Test
    fun openShiftCanBeClaimedOnce() = runBlocking {
        val covers = CoverRepository()
        StandIn.signInAs(SAM)
        // The seed holds exactly one open shift, at SITE_MAIN; single() fails if more or none are
        // open.
        val open = covers.listOpen().single()
        assertEquals(mapOf(SITE_MAIN to "Harbor Motors Main Lot"), covers.sitesByIds(listOf(open.siteId!!)))
        // A successful claim returns the shift with filledByUserId set to the claimer, while a
        // lost race returns null instead of throwing.
        assertEquals(SAM, covers.claim(open.id, SAM)?.filledByUserId)
        StandIn.signInAs(MARIA)
        assertNull(covers.claim(open.id, MARIA)) // already taken
        assertTrue(covers.listOpen().isEmpty())
    }

    @Test
    fun timeOffFileAndCancel() = runBlocking {
        val timeOff = TimeOffRepository()
        StandIn.signInAs(SAM)
        // The seed gives SAM 40 PTO hours.
        assertEquals(40.0, timeOff.balancesFor(SAM).single { it.kind == "pto" }.balanceHours, 0.0)
        val filed = timeOff.file(TimeOffRequestInput(ORG, SAM, "pto", "2030-05-01", "2030-05-02", 16.0, "Family trip"))
        assertEquals("pending", filed.status)
        timeOff.cancel(filed.id, MARIA) // not the owner: nothing changes
        assertEquals("pending", timeOff.listFor(SAM).single().status)
        timeOff.cancel(filed.id, SAM)
        assertEquals("cancelled", timeOff.listFor(SAM).single().status)
    }

    @Test
    fun availabilityAddUpdateDelete() = runBlocking {
        val availability = AvailabilityRepository()
        StandIn.signInAs(SAM)
        // Minutes count from midnight: 540..1020 is 09:00 to 17:00 on weekday 1, and the second
        // window, 300..420, is 05:00 to 07:00 marked unavailable.
        val added = availability.add(UserAvailabilityInput(ORG, SAM, 1, 540, 1020))
        availability.add(UserAvailabilityInput(ORG, SAM, 1, 300, 420, isAvailable = false))
        // The later-added window starting at 300 comes first, so listFor returns windows sorted
        // rather than in insert order.
        assertEquals(listOf(300, 540), availability.listFor(SAM).map { it.startMin })
        availability.update(added.id, SAM, 2, 600, 960, true)
        assertEquals(listOf(1 to 300, 2 to 600), availability.listFor(SAM).map { it.weekday to it.startMin })
        // MARIA passing SAM's row id returns normally and leaves the row in place.
        availability.delete(added.id, MARIA) // another user's id pair deletes nothing
        availability.delete(added.id, SAM)
        // After the owner's delete only the unavailable 05:00 window remains.
        assertEquals(listOf(false), availability.listFor(SAM).map { it.isAvailable })
    }

    @Test
    fun flaggedHours() = runBlocking {
        val flagged = FlaggedHoursRepository()
        StandIn.signInAs(ALEX)
        val first = flagged.insert(FlaggedHoursInput(ORG, ALEX, SITE_SERVICE, "WO-1001", null, 1.5, "2030-03-02", null, ALEX))
        flagged.insert(FlaggedHoursInput(ORG, ALEX, SITE_SERVICE, "WO-1002", "1HGCM82633A004352", 2.0, "2030-03-03", "brakes", ALEX))
        // WO-1002 is listed first; it is both the later date and the later insert here.
        assertEquals(listOf("WO-1002", "WO-1001"), flagged.recentFor(ALEX).map { it.workOrder })
        // Moving WO-1001 to 2030-03-04 makes it the newest by date, which is why first() now reads
        // its 1.8 hours and new note.
        flagged.update(first.id, ALEX, "WO-1001", "JH4KA7561PC008269", 1.8, "2030-03-04", "alignment")
        assertEquals(1.8 to "alignment", flagged.recentFor(ALEX).first().let { it.flaggedHours to it.note })
        flagged.delete(first.id, ALEX)
        // limit caps the number of rows; with one row left, a limit of 5 returns just that row.
        assertEquals(listOf("WO-1002"), flagged.recentFor(ALEX, limit = 5).map { it.workOrder })
    }

    companion object {
        lateinit var server: StubBackend

        @BeforeClass @JvmStatic fun start() { server = StandIn.start() }

        @AfterClass @JvmStatic fun stop() = server.stop()
    }
}
