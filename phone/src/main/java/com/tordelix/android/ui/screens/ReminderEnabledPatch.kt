/*
 * Update body that sets one user_sms_reminders row's enabled flag.
 */
package com.tordelix.android.ui.screens

import kotlinx.serialization.Serializable

@Serializable
data class ReminderEnabledPatch(val enabled: Boolean)
