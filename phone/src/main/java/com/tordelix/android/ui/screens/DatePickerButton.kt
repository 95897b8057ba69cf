package com.tordelix.android.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Button that opens the date picker. */
@Composable
internal fun DatePickerButton(showDatePicker: MutableState<Boolean>) = TextButton(onClick = { showDatePicker.value = true }) { Text("Change") }
