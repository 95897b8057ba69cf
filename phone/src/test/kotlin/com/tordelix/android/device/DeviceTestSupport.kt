/*
 * Helpers shared by the Robolectric device tests. They hold the fixed ids of the users, org, site
 * and zone that the tests look for, and start a stub backend whose URL goes out through the
 * tordelix.backend system property. They also sign in and out through DealerSupabase's auth, read
 * rows from the backend's store, and poll with a wait that pumps the main looper. A typical test
 * calls backend() before the app starts, then signIn, then waitUntil on backend or UI state.
 */
package com.tordelix.android.device

import android.os.Looper
import com.tordelix.core.supabase.DealerSupabase
import com.tordelix.stubs.StubBackend
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.gotrue.providers.builtin.Email
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import kotlin.reflect.KMutableProperty0

/**
 * What the device tests share. Each test class names a package of its own in
 * `@Config(instrumentedPackages = ...)`, which gives it a Robolectric sandbox of its own: the app's
 * process-wide singletons (DealerApp's session collectors, the Room database) then start fresh, as in a
 * new process.
 */
object Device {
    /**
     * Fixed ids that the tests compare with backend rows, caches and registered geofences.
     */
    const val MARIA = "a0000000-0000-4000-8000-000000000001"
    const val SAM = "a0000000-0000-4000-8000-000000000002"
    const val ALEX = "a0000000-0000-4000-8000-000000000003"
    const val ORG = "0a000000-0000-4000-8000-000000000001"
    const val MAIN_LOT = "5a000000-0000-4000-8000-000000000001"
    const val MAIN_LOT_ZONE = "9e000000-0000-4000-8000-000000000001"

    /** Starts the backend stand-in and points the app at it; call before DealerApp starts (@BeforeClass). */
    fun backend(): StubBackend = StubBackend.start().also { System.setProperty("tordelix.backend", it.baseUrl) }

    /**
     * Runs [block] with the backend in [holder] stopped, then starts a fresh one there for the next tests.
     * The session can't be signed out at a stopped backend, so it is cleared.
     */
    fun whileBackendDown(holder: KMutableProperty0<StubBackend>, block: () -> Unit) {
        // The backend is stopped before block runs, so the app meets a failed connection. The
        // finally restores a running backend and clears the session even when block throws.
        holder.get().stop()
        try {
            block()
        } finally {
            // clearSession only drops the local session; signOut would also need the server, which
            // is down at this point.
            runBlocking { DealerSupabase.client.auth.clearSession() }
            // This swaps the caller's property to a new StubBackend and republishes its URL.
            holder.set(backend())
        }
    }

    /**
     * The defaults are one sales user's credentials. runBlocking makes sign-in complete before the
     * test continues, and a failed sign-in throws into the test.
     */
    fun signIn(email: String = "sam.sales@harbor.example", password: String = "sales-pass-1") = runBlocking {
        DealerSupabase.client.auth.signInWith(Email) {
            this.email = email
            this.password = password
        }
    }

    fun signOut() = runBlocking { DealerSupabase.client.auth.signOut() }

    /** The user's time_events rows in the backend, oldest first. */
    fun events(backend: StubBackend, userId: String = SAM): List<JsonObject> =
        backend.store.select("time_events") { it["user_id"]?.jsonPrimitive?.content == userId }

    /**
     * Null only when the key is missing; a value that is an object or an array throws.
     */
    fun JsonObject.str(key: String): String? = this[key]?.jsonPrimitive?.content

    /** A backend row of text columns. */
    fun row(vararg columns: Pair<String, String?>) = JsonObject(columns.associate { (k, v) -> k to JsonPrimitive(v) })

    /** Runs the main looper until [check] holds (background work included), failing after 20 s. */
    fun waitUntil(what: String, check: () -> Boolean) {
        // The deadline is wall-clock, so time spent in idle() and in check counts toward the 20 s.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            // Runs the main-looper tasks that are due, so callbacks posted by the app get to run
            // between polls.
            shadowOf(Looper.getMainLooper()).idle()
            // A check that throws counts as false, so a check may read state that does not exist
            // yet.
            if (runCatching(check).getOrDefault(false)) return
            // The check is tried before the deadline, so a condition that already holds never
            // fails, even on a late poll.
            if (System.currentTimeMillis() > end) fail("timed out waiting until $what")
            // The 50 ms pause gives background threads time to progress between polls.
            Thread.sleep(50)
        }
    }
}
