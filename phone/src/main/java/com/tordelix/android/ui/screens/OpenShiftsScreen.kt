/*
 * Shows the open cover requests in a Compose screen and lets the signed-in user claim one after
 * confirming it. OpenShiftsScreen keeps the list, the site-name map, the loading flag, the
 * claiming id and the dialog target in remembered state. reload fills the first three from
 * CoverRepository once, on first composition. Tapping Claim on an OpenShiftRow only picks the
 * dialog target. Confirming reads the current user id, marks that row as claiming and launches
 * claimShift in the screen's coroutine scope, passing the same state holders so it can update
 * them.
 */
package com.tordelix.android.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.tordelix.android.ui.ConnectivityRibbon
import com.tordelix.core.model.CoverRequest
import com.tordelix.core.repository.CoverRepository
import com.tordelix.core.schedule.CoverFormat
import com.tordelix.core.supabase.DealerSupabase

import io.github.jan.supabase.gotrue.auth

import kotlinx.coroutines.launch

/**
 * Lists the open cover requests. Claiming one is gated behind a
 * confirmation dialog before the claim runs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OpenShiftsScreen(onBack: () -> Unit) {
    // The repository is remembered so that recompositions reuse one instance instead of building a
    // new one on each pass.
    val repo = remember { CoverRepository() }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }

    // The MutableState holders are kept next to their delegated reads so they can be passed to
    // reload and claimShift, which write to them from coroutines rather than from composition.
    val openState = remember { mutableStateOf<List<CoverRequest>>(emptyList()) }
    val open by openState
    val siteNamesState = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val siteNames by siteNamesState
    val loadingState = remember { mutableStateOf(true) }
    val loading by loadingState
    val claimingIdState = remember { mutableStateOf<String?>(null) }
    // Only one id is tracked, so only the row whose id matches shows a spinner in place of its
    // button.
    var claimingId by claimingIdState
    // A non-null value means the confirmation dialog is showing for that cover. It is a plain
    // delegated var because no helper outside the screen writes it.
    var pendingClaim by remember { mutableStateOf<CoverRequest?>(null) }

    // The Unit key makes the first load run once when the screen enters composition, not again on
    // recomposition.
    LaunchedEffect(Unit) { reload(repo, openState, siteNamesState, loadingState) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Open Shifts") },
                navigationIcon = { OpenShiftsBackButton(onBack) },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ConnectivityRibbon()
            // Order matters here. loading is checked first, so the empty message appears only
            // after reload has finished. Because reload turns a failed fetch into an empty list, a
            // failed load also shows "No open shifts right now".
            when {
                loading -> Text("Loading…", color = MaterialTheme.colorScheme.onSurfaceVariant)
                open.isEmpty() -> Text(
                    "No open shifts right now",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                else -> LazyColumn(
                    contentPadding = PaddingValues(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keying rows by cover id keeps each row's identity stable when the list is
                    // replaced after a claim.
                    items(open, key = { it.id }) { cover ->
                        OpenShiftRow(
                            cover = cover,
                            siteName = cover.siteId?.let { siteNames[it] },
                            claiming = claimingId == cover.id,
                            onClaim = { pendingClaim = cover },
                        )
                    }
                }
            }
        }
    }

    // The dialog is composed after the Scaffold, so it overlays the whole screen rather than
    // sitting inside the list.
    pendingClaim?.let { target ->
        AlertDialog(
            onDismissRequest = { pendingClaim = null },
            title = { Text("Claim this shift?") },
            text = {
                Text(CoverFormat.shiftLabel(target.shiftStart, target.shiftEnd))
            },
            confirmButton = {
                TextButton(onClick = {
                    val me = DealerSupabase.client.auth.currentUserOrNull()?.id
                    pendingClaim = null
                    if (me == null) return@TextButton
                    claimingId = target.id
                    scope.launch {
                        // claimShift tells a claim from a shift someone else took first, clears
                        // claimingId on every outcome and reloads the list.
                        claimShift(repo, target, me, snackbar, claimingIdState, openState, siteNamesState, loadingState)
                    }
                }) { Text("Claim") }
            },
            dismissButton = {
                TextButton(onClick = { pendingClaim = null }) { Text("Cancel") }
            },
        )
    }
}

/**
 * The site lookup uses the ids from the list just assigned, so it must run after open is set. For
 * covers on sites a, a and b, it is asked for [a, b]. Each fetch falls back to empty on its own,
 * so a failed lookup only hides the site names.
 */
internal suspend fun reload(
    repo: CoverRepository,
    open: MutableState<List<CoverRequest>>,
    siteNames: MutableState<Map<String, String>>,
    loading: MutableState<Boolean>,
) {
    open.value = runCatching { repo.listOpen() }.getOrDefault(emptyList())
    siteNames.value = runCatching { repo.sitesByIds(open.value.mapNotNull { it.siteId }.distinct()) }
        .getOrDefault(emptyMap())
    // loading is cleared on both success and failure but is never set back to true here. A later
    // reload therefore keeps the current list visible until it is replaced.
    loading.value = false
}

@Composable
internal fun OpenShiftRow(
    cover: CoverRequest,
    siteName: String?,
    claiming: Boolean,
    onClaim: () -> Unit,
) {
    Card {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 12.dp, end = 12.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column the remaining width, so the button or spinner keeps
            // its natural size at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    CoverFormat.shiftLabel(cover.shiftStart, cover.shiftEnd),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge,
                )
                siteName?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Null or blank descriptions are skipped, so no empty text line is drawn.
                cover.description?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
            }
            // While a claim runs, the button is replaced by the spinner, so that row cannot be
            // claimed a second time.
            if (claiming) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
            } else {
                FilledTonalButton(onClick = onClaim) { Text("Claim") }
            }
        }
    }
}
