/*
 * Shows an invitation screen for a token: it fetches the invite from the backend, then shows one
 * state (loading, error, invalid, expired, used, redirecting, accepted or the accept prompt), and
 * a signed-in user can accept it with a POST. A LaunchedEffect does the fetch and fills `info` or
 * `err` before clearing `loading`, and sends users with no session to the web in a Custom Tab. The
 * accept button starts a coroutine in the screen's scope that sets `accepted` or `err`, and
 * `accepting` is true while that call runs. Every branch reads these shared state fields, so the
 * order of the `when` checks decides what is shown.
 */
package com.tordelix.android.ui.screens

import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.tordelix.core.supabase.DealerSupabase
import io.github.jan.supabase.gotrue.auth
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Because this is a getter, it is re-evaluated on every read, so each request and the sign-up URL
 * call `DealerSupabase.backendBase` again.
 */
private val WEB_BASE: String get() = DealerSupabase.backendBase("https://app.invite-portal.example")

@Composable
fun InviteAcceptScreen(token: String, onDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One client is kept across recompositions and closed by the DisposableEffect below when the
    // screen leaves composition.
    val client = remember { HttpClient(OkHttp) }
    DisposableEffect(client) { onDispose { client.close() } }
    // Extra fields in the invite JSON are ignored instead of failing the decode.
    val json = remember { Json { ignoreUnknownKeys = true } }

    var loading by remember { mutableStateOf(true) }
    var info by remember { mutableStateOf<InviteInfo?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var accepting by remember { mutableStateOf(false) }
    var accepted by remember { mutableStateOf(false) }

    // This is read once on first composition, so signing in while this screen stays shown does not
    // change it.
    val signedIn = remember { DealerSupabase.client.auth.currentUserOrNull() != null }

    // The effect is keyed on `token`, so a new token cancels this fetch and starts another. The
    // redirect below runs after any finished fetch, even one that failed.
    LaunchedEffect(token) {
        try {
            val resp = client.get("$WEB_BASE/api/invites/$token")
            if (resp.status == HttpStatusCode.OK) {
                // A body that doesn't fit `InviteInfo` throws here, and the catch below turns that
                // into `err`.
                info = json.decodeFromString(InviteInfo.serializer(), resp.bodyAsText())
            } else {
                err = "Could not load invite (${resp.status.value})"
            }
        } catch (e: Throwable) {
            // A cancelled fetch ends the effect here: no redirect, no onDone.
            if (e is CancellationException) throw e
            // If the exception has no message, `err` stays null and `info` stays null. The `when`
            // then falls through to the `!signedIn` branch, the `accepted` branch or the accept
            // prompt, and the prompt uses the "your team" fallback.
            err = e.message
        } finally {
            loading = false
        }
        // Users without a session are sent to the web sign-up in a Custom Tab.
        if (!signedIn) {
            CustomTabsIntent.Builder().build().launchUrl(
                context,
                Uri.parse("$WEB_BASE/i/$token"),
            )
            onDone()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("You've been invited", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp))

        // The first match wins: a missing session is checked after the invalid, expired and used
        // branches but before the prompt, so an unsigned user never sees the accept button.
        when {
            loading -> CircularProgressIndicator()
            // A failed accept keeps the invite shown, with its error below, so it can be retried.
            err != null && info == null -> {
                Text(err!!, color = MaterialTheme.colorScheme.error)
                Spacer(Modifier.height(16.dp))
                Button(onClick = onDone) { Text("Back to sign in") }
            }
            info?.invalid == true -> {
                Text("This invitation link is invalid.", style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(16.dp))
                Button(onClick = onDone) { Text("Back to sign in") }
            }
            info?.expired == true -> {
                Text("This invitation has expired.", style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(16.dp))
                Button(onClick = onDone) { Text("Back to sign in") }
            }
            info?.used == true -> {
                Text("This invitation has already been used.", style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(16.dp))
                Button(onClick = onDone) { Text("Back to sign in") }
            }
            !signedIn -> {
                // The LaunchedEffect above opens the web sign-up in a Custom Tab. Show a
                // brief "opening" placeholder while the launcher takes over.
                Text("Opening web sign-up…", style = MaterialTheme.typography.bodyMedium)
            }
            accepted -> {
                Text("All set.", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(12.dp))
                Button(onClick = onDone, modifier = Modifier.fillMaxWidth()) { Text("Continue") }
            }
            else -> {
                val orgName = info?.org_name ?: "your team"
                Text("Accept your invitation to join $orgName.", style = MaterialTheme.typography.bodyMedium)
                info?.email?.let {
                    Spacer(Modifier.height(4.dp))
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
                info?.role?.let {
                    Spacer(Modifier.height(4.dp))
                    Text("Role: $it", style = MaterialTheme.typography.bodySmall)
                }
                Spacer(Modifier.height(24.dp))
                // `accepting` is set before the request starts, and `enabled = !accepting`
                // disables the button at the next recomposition so that repeated taps are blocked.
                // `err` is cleared so an old error goes away on retry.
                Button(
                    onClick = {
                        accepting = true
                        err = null
                        scope.launch {
                            try {
                                // `error` throws IllegalStateException, which the catch below
                                // turns into the message "Not signed in".
                                val jwt = DealerSupabase.client.auth.currentAccessTokenOrNull()
                                    ?: error("Not signed in")
                                val resp = client.post("$WEB_BASE/auth/accept-invite?token=$token") {
                                    headers { append(HttpHeaders.Authorization, "Bearer $jwt") }
                                }
                                // Any 2xx status counts as success, for example 200 or 204.
                                if (resp.status.value in 200..299) {
                                    accepted = true
                                } else {
                                    // A 409 response with body `taken` shows "Accept failed: 409
                                    // taken".
                                    err = "Accept failed: ${resp.status.value} ${resp.bodyAsText()}"
                                }
                            } catch (e: Throwable) {
                                err = e.message
                            } finally {
                                // This runs on success and on failure, so the button is enabled
                                // again after every attempt.
                                accepting = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !accepting,
                ) {
                    Text(if (accepting) "Accepting…" else "Accept invite")
                }
            }
        }
        // Together with the error-without-info branch, this shows an error only once: that branch
        // shows it in place of the invite when loading failed, and this line shows it under the
        // chosen branch once an invite is loaded.
        if (err != null && info != null) {
            Spacer(Modifier.height(12.dp))
            Text(err!!, color = MaterialTheme.colorScheme.error)
        }
    }
}
