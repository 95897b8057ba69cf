package com.tordelix.core.consent

/**
 * Pure predicate for the per-user consent gate that decides whether
 * geofencing is allowed to start.
 *
 * The rule:
 *  - Refuse if no prior consent user id was recorded (missing/empty).
 *  - Refuse if the recorded version stamp is missing/empty.
 *  - Refuse if the stamp's recorded version is not the current version
 *    (policy bumped; a fresh explicit grant is required before
 *    re-enabling).
 *  - Refuse if the recorded user is not the current signed-in user.
 *  - Otherwise allow.
 *
 * When `currentUserId == null` the user-id match is skipped.
 */
object LocationConsent {
    const val KIND: String = "location_tracking"

    /**
     * Changing this value makes every cached stamp fail allowsGeofencing until consent is recorded
     * again.
     */
    const val VERSION: String = "2026-07-20"

    fun allowsGeofencing(
        cachedUserId: String?,
        cachedVersion: String?,
        currentUserId: String?,
    ): Boolean {
        if (cachedUserId.isNullOrEmpty()) return false
        if (cachedVersion.isNullOrEmpty()) return false
        // With a null current user, any non-empty cached user with a stamp equal to VERSION
        // passes.
        return cachedVersion == VERSION && (currentUserId == null || currentUserId == cachedUserId)
    }
}
