/*
 * Renders the time-off screen body from state holders the caller owns: a balances summary, a
 * heading, then a spinner, an empty-state message, or a lazy list of requests. It only reads
 * balances, loading and requests, and only writes pendingCancel, setting it to a row's request
 * when that row's cancel is tapped, so the caller decides what follows.
 */
package com.tordelix.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tordelix.core.model.TimeOffBalance
import com.tordelix.core.model.TimeOffRequest

// Time-off screen body. Top: balances summary row. Below: my-requests
// list, with a spinner while loading and a message when there are none.
@Composable
internal fun TimeOffContent(
    padding: PaddingValues,
    balances: MutableState<List<TimeOffBalance>>,
    loading: MutableState<Boolean>,
    requests: MutableState<List<TimeOffRequest>>,
    pendingCancel: MutableState<TimeOffRequest?>,
) {
    // The caller's padding is applied first, then the 16dp horizontal inset inside it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(8.dp))
        // Reading .value here makes this body recompose whenever the balances list is replaced.
        BalancesRow(balances.value)
        Spacer(Modifier.height(12.dp))
        Text("My requests", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        // Loading is checked first, so the spinner hides any list already held while a reload
        // runs.
        when {
            loading.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Reached only when not loading, so an empty list mid-load never shows this message.
            requests.value.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "No time-off requests yet. Tap “Request” to file one.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 88.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keys must be unique request ids, because LazyColumn rejects duplicate keys; each
                // row's cancel lambda captures its own request.
                items(requests.value, key = { it.id }) { r ->
                    RequestRow(r, onCancel = { pendingCancel.value = r })
                }
            }
        }
    }
}
