/*
 * Composes a text button that sets the shared picker selector to "end" when tapped.
 */
package com.tordelix.android.ui.screens

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
private fun EndPickerButton(pickerFor: MutableState<String?>) {
    // remember keeps one click lambda across recompositions.
    val onClick = remember { { pickerFor.value = "end" } }
    TextButton(onClick = onClick) { EndLabel() }
}
