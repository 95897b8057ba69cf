/*
 * Renders the open-shifts list as one column: a fixed intro line, then exactly one of a loading
 * spinner, an empty-list message or a scrolling list of requests. Its state holders are only read
 * here; the site-name map, claiming id and pending claim pass unchanged to every row, so rows
 * share them.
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
import com.tordelix.core.model.CoverRequest

/**
 * Takes MutableState holders rather than plain values, so reading them here recomposes this screen
 * whenever the owner changes them.
 */
@Composable
internal fun OpenShiftsScreenContent(
    padding: androidx.compose.foundation.layout.PaddingValues,
    loading: MutableState<Boolean>,
    open: MutableState<List<CoverRequest>>,
    siteNames: MutableState<Map<String, String>>,
    claimingId: MutableState<String?>,
    pendingClaim: MutableState<CoverRequest?>
) {
    // The outer padding is applied before the extra 16 dp sides.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(horizontal = 16.dp)
    ) {
        Spacer(Modifier.height(8.dp))
        Text(
            "Shifts that need coverage. Claim one to pick it up.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        Spacer(Modifier.height(12.dp))
        // Loading is tested before emptiness, so a list that is still empty while loading shows
        // the spinner, not the message.
        when {
            loading.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            open.value.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "No open shifts right now.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(bottom = 16.dp)
            ) {
                // Keying rows by id keeps each row's remembered state with its request when the
                // list changes; duplicate ids make the list throw.
                items(open.value, key = { it.id }) { req ->
                    OpenShiftsItem(req, siteNames, claimingId, pendingClaim)
                }
            }
        }
    }
}
