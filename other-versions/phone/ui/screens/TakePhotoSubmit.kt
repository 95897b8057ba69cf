/*
 * Sends a submission down one of two paths: a present punchKind leads to submitClockPhoto, and an
 * absent one leads to submitManualOverride. The branching and arguments match pickPhotoSubmit
 * exactly. All screen state arrives as MutableState and is forwarded as is, so the callee's writes
 * to error, loading, clockedIn, onRestBreak, onLunch and todayEvents flow back to the caller
 * without any copying here.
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
 * This suspends until the selected handler completes. Nothing is caught, so a failure inside
 * either handler propagates out of this call.
 */
internal suspend fun takePhotoSubmit(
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
    // Inside this branch the compiler treats punchKind as non-null String, which is why it can be
    // forwarded without a cast.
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
        // Only the manual override path is called without offlineQueue and punchKind. All other
        // state is shared with the clock-photo path.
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
