/*
 * Builds the row content for a lazy list of open cover requests, showing each request's site name
 * and whether it is the one being claimed.
 */
package com.tordelix.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.tordelix.core.model.CoverRequest

/**
 * A null siteId or unmapped site gives a null site name. Keying remember on request keeps one
 * claim callback per request across recompositions.
 */
internal fun openShiftsItemContent(items: List<CoverRequest>, siteNames: MutableState<Map<String, String>>, claimingId: MutableState<String?>, pendingClaim: MutableState<CoverRequest?>): @Composable LazyItemScope.(Int) -> Unit = { index: Int ->
    val request = items[index]
    val areaName = request.siteId?.let { siteNames.value[it] }
    val isClaiming = claimingId.value == request.id
    val claimWithMaybeConfirm = remember(request) { { setPendingClaim(pendingClaim, request) } }
    OpenShiftRow(
        cover = request,
        siteName = areaName,
        claiming = isClaiming,
        onClaim = claimWithMaybeConfirm,
    )
}
