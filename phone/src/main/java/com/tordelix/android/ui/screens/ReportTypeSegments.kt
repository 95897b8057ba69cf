/*
 * Renders a two-segment control that switches a caller-owned string state between "bug" and
 * "enhancement".
 */
package com.tordelix.android.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun SingleChoiceSegmentedButtonRowScope.ReportTypeSegments(type: MutableState<String>) {
    // Each button counts as selected only when the state exactly matches the string it writes, so
    // any other value leaves both unselected.
    SegmentedButton(
        selected = type.value == "bug",
        onClick = { type.value = "bug" },
        shape = SegmentedButtonDefaults.itemShape(0, 2),
        label = { Text("Bug report", style = MaterialTheme.typography.labelSmall) }
    )
    // itemShape(1, 2) marks this as the last of two segments, so adding a button means updating
    // the count in both calls.
    SegmentedButton(
        selected = type.value == "enhancement",
        onClick = { type.value = "enhancement" },
        shape = SegmentedButtonDefaults.itemShape(1, 2),
        label = { Text("Enhancement", style = MaterialTheme.typography.labelSmall) }
    )
}
