/*
 * Signs in through the auth repository with a trimmed email but the password as typed, then calls
 * onAuthenticated; a thrown exception's message lands in error.
 */
package com.tordelix.android.ui.screens

import androidx.compose.runtime.MutableState
import com.tordelix.core.repository.AuthRepository

internal suspend fun loginWithPassword(
    auth: AuthRepository,
    onAuthenticated: () -> Unit,
    email: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    try {
        // Only the email is trimmed, so spaces in a password are kept.
        auth.signInWithPassword(email.value.trim(), password.value)
        onAuthenticated()
    } catch (t: Throwable) {
        error.value = t.message
    } finally {
        // Cleared on both paths.
        loading.value = false
    }
}
