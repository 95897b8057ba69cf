package com.tordelix.android

import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.tordelix.android.consent.ConsentManager
import com.tordelix.android.nav.NavigationCoordinator
import com.tordelix.android.ui.theme.TordeLixTheme
import com.tordelix.core.supabase.DealerSupabase

import io.github.jan.supabase.gotrue.SessionStatus
import io.github.jan.supabase.gotrue.auth

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Capture the /i/TOKEN invite token from the launch intent. The
        // token is held in state and handed to the UI.
        val initialInviteToken = extractInviteToken(intent)
        // Notify the in-process bus so the UI can jump straight to the
        // conversation.
        intent?.getStringExtra(EXTRA_CONVERSATION_ID)?.let {
            NavigationCoordinator.openConversation(it)
        }
        setContent {
            // Reactive auth state — Supabase's sessionStatus emits
            // changes for login, logout, and token refresh.
            var loggedIn by remember { mutableStateOf(false) }
            // inviteToken is reactive so it can be cleared later.
            var inviteToken: String? by remember { mutableStateOf(initialInviteToken) }
            // Whether the in-app consent dialog is shown.
            var showConsentPrompt by remember { mutableStateOf(false) }

            // Keyed on Unit, so it collects for as long as this composition lives. loggedIn stays
            // false until the first status arrives.
            LaunchedEffect(Unit) {
                DealerSupabase.client.auth.sessionStatus.collectLatest { status ->
                    loggedIn = status is SessionStatus.Authenticated
                }
            }

            // Decide whether to show the in-app consent prompt once the
            // user is logged in.
            LaunchedEffect(loggedIn, inviteToken) {
                // Once the prompt is shown, this branch is skipped, so the check is not repeated
                // when the effect re-runs on a later loggedIn or inviteToken change.
                if (loggedIn && showConsentPrompt == false) {
                    // The consent check runs off the main thread, and its result is applied back
                    // in the effect's scope.
                    val shouldPrompt = withContext(Dispatchers.IO) {
                        ConsentManager.shouldPrompt(this@MainActivity.applicationContext)
                    }
                    if (shouldPrompt) {
                        showConsentPrompt = true
                    }
                }
            }

            TordeLixTheme {
                MainContent(
                    activity = this@MainActivity,
                    loggedIn = loggedIn,
                    inviteToken = inviteToken,
                    showConsentPrompt = showConsentPrompt,
                    // The link leaves the intent too, so a rebuilt activity does not reopen it.
                    onInviteHandled = { inviteToken = null; intent = Intent(intent).setData(null) },
                    onConsentAnswered = { showConsentPrompt = false },
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Retry any pending consent sync.
        ConsentManager.retryPendingSync(applicationContext)
    }

    // Warm-start deep link — Android calls this when the activity is already
    // running. We update the intent and recreate so a fresh invite token can
    // be picked up.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Must come before recreate(), because the rebuilt activity's onCreate reads the token
        // through getIntent().
        setIntent(intent)
        val invite = extractInviteToken(intent)
        // The token is only read into remembered state in onCreate, so a new one takes effect only
        // after a rebuild. Intents without an invite keep the current screen.
        if (invite != null) recreate()
        intent.getStringExtra(EXTRA_CONVERSATION_ID)?.let {
            NavigationCoordinator.openConversation(it)
        }
    }

    // Pull the invite token out of a deep link whose path is /i/<token>.
    // Returns null when the intent isn't an invite link.
    private fun extractInviteToken(intent: Intent?): String? {
        val data = intent?.data ?: return null
        val segments = data.pathSegments
        // Pattern: scheme://host/i/<token> → segments = ["i", "<token>"]
        if (segments.size >= 2 && segments[0] == "i") {
            // The token is returned as it appears, with no checks. Extra segments are ignored, so
            // /i/abc/x gives "abc".
            return segments[1]
        }
        return null
    }

    companion object {
        const val EXTRA_CONVERSATION_ID = "pending_conversation_id"
    }
}
