/*
 * Stores the org id as the file's entire text and reads it back. A missing, blank or unreadable
 * file loads as null. Save and load log and swallow every Throwable, so callers never see an
 * exception from them.
 */
package com.tordelix.android.geofence

import android.content.Context
import android.util.Log
import java.io.File

/**
 * Keeps the signed-in user's org id in `filesDir/lh_org.json`, so a geofence punch or a consent
 * record can still name the org when the profile can't be fetched.
 */
object OrgCache {
    private const val FILE = "lh_org.json"
    private const val TAG = "OrgCache"

    fun save(ctx: Context, orgId: String) {
        try {
            File(ctx.filesDir, FILE).writeText(orgId)
        } catch (t: Throwable) {
            Log.e(TAG, "save failed", t)
        }
    }

    fun load(ctx: Context): String? = try {
        // A blank file counts as no org, so load returns null for it.
        File(ctx.filesDir, FILE).takeIf { it.exists() }?.readText()?.ifBlank { null }
    } catch (t: Throwable) { Log.e(TAG, "load failed", t); null }

    fun clear(ctx: Context) {
        // The result of delete is ignored, so a missing file is no error.
        File(ctx.filesDir, FILE).delete()
    }
}
