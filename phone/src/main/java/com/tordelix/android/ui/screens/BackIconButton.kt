/*
 * Back-arrow icon button that invokes the given callback when tapped.
 */
package com.tordelix.android.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * The AutoMirrored arrow flips in right-to-left layouts, and the description labels it for screen
 * readers.
 */
@Composable
private fun BackIconButton(onBack: () -> Unit) = IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
