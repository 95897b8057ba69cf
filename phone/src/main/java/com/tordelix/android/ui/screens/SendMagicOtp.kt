/*
 * Asks the auth repository to send a magic code to the trimmed email, and records success in
 * otpSent or the failure message in error.
 */
package com.tordelix.android.ui.screens

import androidx.compose.runtime.MutableState
import com.tordelix.core.repository.AuthRepository

internal suspend fun sendMagicOtp(
    auth: AuthRepository,
    email: MutableState<String>,
    otpSent: MutableState<Boolean>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    try {
        auth.sendMagicOtp(email.value.trim())
        // Reached only if the send call returned without throwing.
        otpSent.value = true
    } catch (t: Throwable) {
        error.value = t.message
    } finally {
        loading.value = false
    }
}
