/*
 * Replaces the pending claim held in shared Compose state with the given request.
 */
package com.tordelix.android.ui.screens

import androidx.compose.runtime.MutableState
import com.tordelix.core.model.CoverRequest

internal fun setPendingClaim(
    pendingClaim: MutableState<CoverRequest?>,
    request: CoverRequest,
) {
    pendingClaim.value = request
}
