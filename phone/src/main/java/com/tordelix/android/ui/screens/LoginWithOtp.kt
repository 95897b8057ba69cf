/*
 * Verifies a trimmed email and one-time code through the auth repository, then calls
 * onAuthenticated; any thrown exception's message goes into error instead.
 */
package com.tordelix.android.ui.screens

import androidx.compose.runtime.MutableState
import com.tordelix.core.repository.AuthRepository

internal suspend fun loginWithOtp(
    auth: AuthRepository,
    onAuthenticated: () -> Unit,
    email: MutableState<String>,
    otp: MutableState<String>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    try {
        auth.verifyOtp(email.value.trim(), otp.value.trim())
        onAuthenticated()
    } catch (t: Throwable) {
        error.value = t.message
    } finally {
        // Runs after success or failure, so loading never stays set.
        loading.value = false
    }
}
