/*
 * Checks AuthRepository's password flow and its emailed one-time-code flow against the stub
 * server, whose lastOtp exposes the code it issued for an email. The tests that sign in also sign
 * out at the end, so the null session asserted after a refused password does not depend on which
 * test ran before it.
 */
package com.tordelix.core.repository

import com.tordelix.core.repository.StandIn.MARIA
import com.tordelix.core.repository.StandIn.SAM
import com.tordelix.stubs.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** Password and one-time-code sign-in, the signed-in user's row, sign-out. */
class SignInTest {
    private val auth = AuthRepository()

    @Test
    fun passwordSignInReadsTheUsersRow() = runBlocking {
        StandIn.signInAs(SAM)
        assertEquals(SAM, auth.currentUserId())
        assertEquals("Sam Carter", UserRepository().me()?.fullName)
        // orgMembers leaves out the caller, SAM, and lists names sorted by name rather than by id,
        // since MARIA's id is lower than ALEX's.
        assertEquals(listOf("Alex Kim", "Maria Alvarez"), UserRepository().orgMembers(StandIn.ORG).map { it.fullName })
        auth.signOut()
        assertNull(auth.currentUserId())
    }

    @Test
    fun wrongPasswordIsRefused() = runBlocking {
        val failure = runCatching { auth.signInWithPassword(StandIn.email(SAM), "not-the-password") }
        assertTrue(failure.isFailure)
        assertNull(auth.currentUserId())
    }

    @Test
    fun oneTimeCodeSignIn() = runBlocking {
        val email = StandIn.email(MARIA)
        auth.sendMagicOtp(email)
        // A wrong code fails without using up the real one, which still verifies on the next call.
        assertTrue(runCatching { auth.verifyOtp(email, "000000") }.isFailure)
        auth.verifyOtp(email, server.lastOtp(email)!!)
        assertEquals(MARIA, auth.currentUserId())
        assertEquals(email, auth.currentUserEmail())
        auth.signOut()
    }

    companion object {
        lateinit var server: StubBackend

        @BeforeClass @JvmStatic fun start() { server = StandIn.start() }

        @AfterClass @JvmStatic fun stop() = server.stop()
    }
}
