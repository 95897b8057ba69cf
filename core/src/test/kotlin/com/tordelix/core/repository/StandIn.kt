/*
 * Starts a StubBackend, points DealerSupabase at its URL, and signs in seeded users by id. The id
 * constants match rows in the stub's seed, and the passwords map pairs each id with its email and
 * password. Because getValue is used, email and signInAs throw NoSuchElementException for an id
 * that is not in the map. Each test class calls start, so DealerSupabase.init runs again and
 * replaces the shared client.
 */
package com.tordelix.core.repository

import com.tordelix.core.supabase.DealerSupabase
import com.tordelix.stubs.StubBackend
import io.github.jan.supabase.gotrue.auth
import kotlinx.coroutines.runBlocking

/** Starts the backend stand-in (stubs/backend, bundled seed) and points DealerSupabase at it. */
object StandIn {
    const val ORG = "0a000000-0000-4000-8000-000000000001"
    const val SITE_MAIN = "5a000000-0000-4000-8000-000000000001"
    const val SITE_SERVICE = "5a000000-0000-4000-8000-000000000002"
    const val MARIA = "a0000000-0000-4000-8000-000000000001"
    const val SAM = "a0000000-0000-4000-8000-000000000002"
    const val ALEX = "a0000000-0000-4000-8000-000000000003"
    private val passwords = mapOf(
        MARIA to ("maria.manager@harbor.example" to "manager-pass-1"),
        SAM to ("sam.sales@harbor.example" to "sales-pass-1"),
        ALEX to ("alex.tech@harbor.example" to "tech-pass-1"),
    )

    /** A fresh server for the calling test class. */
    fun start(): StubBackend = StubBackend.start().also {
        DealerSupabase.init(it.baseUrl, "anon")
        // A session saved by an earlier run is loaded in the background; let that finish first.
        runBlocking { DealerSupabase.client.auth.awaitInitialization() }
    }

    fun email(userId: String) = passwords.getValue(userId).first

    suspend fun signInAs(userId: String) {
        val (email, password) = passwords.getValue(userId)
        // The session this sign-in creates is the one that later repository calls in the same test
        // run under.
        AuthRepository().signInWithPassword(email, password)
    }
}
