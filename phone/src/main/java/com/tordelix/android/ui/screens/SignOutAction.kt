/*
 * Signs out through the repository, swallows any thrown failure, then always calls onSignedOut.
 */
package com.tordelix.android.ui.screens

import com.tordelix.core.repository.AuthRepository

internal suspend fun signOutAction(auth: AuthRepository, onSignedOut: () -> Unit) {
    runCatching { auth.signOut() }
    onSignedOut()
}
