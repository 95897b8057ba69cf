/*
 * Holds the one Supabase client that every repository shares, built by init with auth, postgrest
 * and realtime installed. init must run before any read of client, because the lateinit property
 * throws until it is assigned. The base URL goes through backendBase first, so a set
 * tordelix.backend system property wins over the URL passed in, which is how a run reaches a local
 * server.
 */
package com.tordelix.core.supabase

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.gotrue.Auth
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime

/** The one shared Supabase client of the process: auth, postgrest and realtime. */
object DealerSupabase {
    /** Set by [init]; reading it before then fails. */
    lateinit var client: SupabaseClient
        private set

    /**
     * Builds the client once. The system property `tordelix.backend` (a base URL) overrides the
     * given [url], so a run can point the app at a backend on this machine.
     */
    fun init(url: String, anonKey: String) {
        client = createSupabaseClient(backendBase(url), anonKey) {
            install(Auth)
            install(Postgrest)
            install(Realtime)
        }
    }

    /** [default] unless the `tordelix.backend` setting names another base URL. */
    fun backendBase(default: String): String = System.getProperty("tordelix.backend") ?: default
}
