package com.tordelix.android.consent

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Keeps the user's last-seen consent version as a JSON file in the app's
 * private files directory, together with a flag telling whether the accept
 * still has to be synced.
 */
object ConsentCache {
    private const val FILE = "lh_consent.json"
    private const val TAG = "ConsentCache"

    /**
     * Unknown keys are skipped, so a file carrying extra fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @Serializable
    data class Entry(
        val userId: String,
        val version: String,
        val pendingSync: Boolean = false,
    )

    fun save(ctx: Context, entry: Entry) {
        /**
         * Failures are only logged; the caller is never told the entry was not written.
         */
        try {
            val f = File(ctx.filesDir, FILE)
            f.writeText(json.encodeToString(Entry.serializer(), entry))
        } catch (e: Throwable) {
            Log.e(TAG, "save failed", e)
        }
    }

    /**
     * A missing, unreadable or malformed file all yield null, so callers cannot tell them apart.
     */
    fun load(ctx: Context): Entry? = try {
        val f = File(ctx.filesDir, FILE)
        if (f.exists()) {
            json.decodeFromString(Entry.serializer(), f.readText())
        } else null
    } catch (e: Throwable) { Log.e(TAG, "load failed", e); null }

    fun markSynced(ctx: Context) {
        val current = load(ctx) ?: return
        // Rewrites only when the flag is set, sparing a needless write.
        if (current.pendingSync) {
            save(ctx, current.copy(pendingSync = false))
        }
    }

    fun clear(ctx: Context) {
        try {
            File(ctx.filesDir, FILE).delete()
        } catch (e: Throwable) { Log.e(TAG, "clear failed", e) }
    }
}
