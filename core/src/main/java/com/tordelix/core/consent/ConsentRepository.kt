package com.tordelix.core.consent

import com.tordelix.core.supabase.DealerSupabase
import io.github.jan.supabase.postgrest.postgrest

/**
 * Writes consent rows to the `consent_records` table in Supabase.
 *
 * Rows are upserted on (user_id, kind, version) with duplicates ignored,
 * and a unique-violation error is swallowed as success. Re-recording is
 * the correct path when policy text or user mix changes — never UPDATE
 * the existing row.
 */
class ConsentRepository {

    /**
     * Throws for any error except a unique-violation (treated as success
     * because the upsert targets a single row per
     * (user_id, kind, version)).
     */
    suspend fun record(row: ConsentRecord) {
        try {
            DealerSupabase.client.postgrest["consent_records"].upsert(
                listOf(row),
                onConflict = "user_id,kind,version",
                ignoreDuplicates = true,
            )
        } catch (t: Throwable) {
            // Any other failure is rethrown, so the caller learns the consent row was not stored.
            if (!isDuplicate(t)) throw t
        }
    }

    private fun isDuplicate(t: Throwable): Boolean {
        val msg = (t.message ?: "").lowercase()
        // This is a substring match on the lowercased message, so any error text containing one of
        // these words counts as success. A null message becomes empty and never matches.
        return msg.contains("23505") || msg.contains("duplicate") || msg.contains("conflict")
    }
}
