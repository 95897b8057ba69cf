/*
 * Sends an in-app problem report to the support_tickets table through the shared Supabase client.
 * submitReport loads the signed-in user's profile, builds a NewSupportTicket from it and the
 * caller's text, and inserts it. It then tells the user the outcome through the given snackbar.
 */
package com.tordelix.android.ui.screens

import androidx.compose.material3.SnackbarHostState
import com.tordelix.core.repository.AuthRepository
import com.tordelix.core.repository.UserRepository
import com.tordelix.core.supabase.DealerSupabase
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * submitReport never sets severity or context, so those two fields keep their defaults here.
 */
@Serializable
private data class NewSupportTicket(
    @SerialName("org_id") val orgId: String,
    @SerialName("user_id") val userId: String,
    val type: String,
    val subject: String,
    val description: String,
    val severity: String = "medium",
    val context: JsonObject? = null,
    @SerialName("reporter_name") val reporterName: String? = null,
    @SerialName("reporter_email") val reporterEmail: String? = null,
)

/** Files the report as a support_tickets row of the signed-in user; the outcome shows in the snackbar. */
internal suspend fun submitReport(
    snackbar: SnackbarHostState,
    auth: AuthRepository,
    type: String,
    subject: String,
    description: String,
) {
    /**
     * Any exception thrown inside, including the "Not signed in" cases, becomes the failure
     * snackbar, so the caller never sees it thrown.
     */
    runCatching {
        val me = UserRepository().me() ?: error("Not signed in")
        // A profile with no orgId fails the same way as having no user at all. When the profile
        // has no email, reporterEmail falls back to the auth session's email.
        DealerSupabase.client.postgrest["support_tickets"].insert(
            NewSupportTicket(
                orgId = me.orgId ?: error("Not signed in"),
                userId = me.id,
                type = type,
                subject = subject,
                description = description,
                reporterName = me.fullName,
                reporterEmail = me.email ?: auth.currentUserEmail(),
            ),
        )
    }.onSuccess { snackbar.showSnackbar("Thanks — your report was sent.") }
        .onFailure { snackbar.showSnackbar("Couldn't send the report: ${it.message ?: "try again."}") }
}
