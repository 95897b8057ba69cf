/*
 * Draws the icon for a password visibility toggle from a single flag, in the theme's dim tint.
 */
package com.tordelix.android.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.tordelix.android.ui.theme.TordeLixColors

@Composable
internal fun PasswordVisibilityIcon(passwordVisible: Boolean) {
    // The icon and label show the action a tap would take: when the password is visible it shows
    // the crossed-out eye and "Hide password", and when hidden the open eye and "Show password".
    Icon(
        imageVector = if (passwordVisible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
        contentDescription = if (passwordVisible) "Hide password" else "Show password",
        tint = TordeLixColors.dim,
    )
}
