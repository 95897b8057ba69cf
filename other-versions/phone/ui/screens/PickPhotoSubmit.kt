/*
 * Chooses a submit path by whether a punch kind is present: a non-null punchKind goes to
 * submitClockPhoto and a null one goes to submitManualOverride. It keeps no state of its own. Each
 * MutableState argument is passed straight through, so whatever the chosen handler writes to
 * error, loading, clockedIn, onRestBreak, onLunch or todayEvents is what the caller sees.
 */
package com.tordelix.android.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.tordelix.android.offline.OfflinePunchQueue
import com.tordelix.core.model.TimeEvent
import com.tordelix.core.repository.OrgSettingsRepository
import com.tordelix.core.repository.TimeEventRepository
import com.tordelix.core.repository.UserRepository

/**
 * Because this is a suspend function, it must run in a coroutine. It returns only after the chosen
 * handler finishes, and with no try/catch here any exception from that handler reaches the caller
 * unchanged.
 */
internal suspend fun pickPhotoSubmit(
    punchKind: String?,
    ctx: Context,
    capturedPhoto: MutableState<Bitmap?>,
    pickedPhotoUri: MutableState<Uri?>,
    error: MutableState<String?>,
    timeRepo: TimeEventRepository,
    offlineQueue: OfflinePunchQueue,
    orgId: MutableState<String>,
    siteId: MutableState<String>,
    userRepo: UserRepository,
    isFlatRate: MutableState<Boolean>,
    orgSettingsRepo: OrgSettingsRepository,
    requireClockPhoto: MutableState<Boolean>,
    todayEvents: MutableState<List<TimeEvent>>,
    clockedIn: MutableState<Boolean>,
    onRestBreak: MutableState<Boolean>,
    onLunch: MutableState<Boolean>,
    loading: MutableState<Boolean>,
) {
    // The null check smart-casts punchKind to String, which is what lets it be passed as a
    // non-null argument below.
    if (punchKind != null) {
        submitClockPhoto(
            ctx = ctx,
            capturedPhoto = capturedPhoto,
            pickedPhotoUri = pickedPhotoUri,
            error = error,
            timeRepo = timeRepo,
            offlineQueue = offlineQueue,
            orgId = orgId,
            siteId = siteId,
            userRepo = userRepo,
            isFlatRate = isFlatRate,
            orgSettingsRepo = orgSettingsRepo,
            requireClockPhoto = requireClockPhoto,
            todayEvents = todayEvents,
            clockedIn = clockedIn,
            onRestBreak = onRestBreak,
            onLunch = onLunch,
            loading = loading,
            punchKind = punchKind,
        )
    } else {
        // This branch receives neither offlineQueue nor punchKind, so a null punch kind never
        // hands the offline queue to anything from here.
        submitManualOverride(
            ctx = ctx,
            userRepo = userRepo,
            timeRepo = timeRepo,
            orgId = orgId,
            error = error,
            siteId = siteId,
            capturedPhoto = capturedPhoto,
            pickedPhotoUri = pickedPhotoUri,
            isFlatRate = isFlatRate,
            orgSettingsRepo = orgSettingsRepo,
            requireClockPhoto = requireClockPhoto,
            todayEvents = todayEvents,
            clockedIn = clockedIn,
            onRestBreak = onRestBreak,
            onLunch = onLunch,
            loading = loading,
        )
    }
}
