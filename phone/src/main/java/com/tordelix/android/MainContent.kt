/*
 * Stacks the consent screen over the navigation graph inside one full-size Box, so the graph stays
 * composed underneath while the prompt shows. Each consent answer first records the choice through
 * ConsentManager, then calls back to the activity so it can hide the prompt.
 */
package com.tordelix.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.tordelix.android.consent.ConsentManager
import com.tordelix.android.nav.RootNav
import com.tordelix.android.ui.screens.ConsentScreen

/**
 * The activity's screen: the navigation graph, with the location-consent gate drawn over it while
 * [showConsentPrompt] holds. The invite token and the prompt flag are the activity's state, so a
 * handled invite and an answered prompt are cleared there through [onInviteHandled] and
 * [onConsentAnswered].
 */
@Composable
fun MainContent(
    activity: MainActivity,
    loggedIn: Boolean,
    inviteToken: String?,
    showConsentPrompt: Boolean,
    onInviteHandled: () -> Unit,
    onConsentAnswered: () -> Unit,
) {
    // A Box draws later children on top, so ConsentScreen, which is composed after RootNav, covers
    // it.
    Box(modifier = Modifier.fillMaxSize()) {
        RootNav(
            loggedIn = loggedIn,
            pendingInviteToken = inviteToken,
            onInviteHandled = onInviteHandled,
        )
        if (showConsentPrompt) {
            // Both callbacks end in onConsentAnswered, so the prompt closes whichever answer is
            // given.
            ConsentScreen(
                onConsent = {
                    ConsentManager.accept(activity)
                    onConsentAnswered()
                },
                onNotNow = {
                    ConsentManager.declineForSession()
                    onConsentAnswered()
                },
            )
        }
    }
}
