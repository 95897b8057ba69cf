package com.tordelix.core.repository

import com.tordelix.core.supabase.DealerSupabase
import io.github.jan.supabase.gotrue.OtpType
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.gotrue.providers.builtin.Email
import io.github.jan.supabase.gotrue.providers.builtin.OTP
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.rpc
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AuthRepository {
    /**
     * The getter reads DealerSupabase.client on every access instead of keeping one reference.
     */
    private val auth get() = DealerSupabase.client.auth

    suspend fun signInWithPassword(email: String, password: String) {
        auth.signInWith(Email) {
            this.email = email
            this.password = password
        }
    }

    /**
     * Starts passwordless sign-in by requesting a one-time code for the
     * given e-mail. Caller follows up with [verifyOtp] to complete sign-in.
     */
    suspend fun sendMagicOtp(email: String) {
        auth.signInWith(OTP) {
            this.email = email
        }
    }

    /** Verifies the one-time code sent to the given e-mail. */
    suspend fun verifyOtp(email: String, token: String) {
        // MAGIC_LINK is the type used for codes requested through sendMagicOtp.
        auth.verifyEmailOtp(
            type = OtpType.Email.MAGIC_LINK,
            email = email,
            token = token,
        )
    }

    /**
     * Accepts an invite through the `accept_invite` RPC. Full name and
     * phone are only sent when given.
     */
    suspend fun acceptInvite(token: String, fullName: String?, phone: String?) {
        DealerSupabase.client.postgrest.rpc(
            function = "accept_invite",
            parameters = buildJsonObject {
                put("p_token", token)
                // Missing values are left out of the payload entirely rather than sent as JSON
                // nulls.
                if (fullName != null) put("p_full_name", fullName)
                if (phone != null) put("p_phone", phone)
            },
        )
    }

    /**
     * Deletes the signed-in user's account via the `delete_user_account`
     * RPC, then signs out.
     */
    suspend fun deleteAccount() {
        // The RPC runs while the session is still active. If it throws, signOut is never reached
        // and the user stays signed in locally.
        DealerSupabase.client.postgrest.rpc(function = "delete_user_account")
        // Clear the local session of the deleted account.
        signOut()
    }

    suspend fun signOut() {
        auth.signOut()
    }

    /**
     * Returns null when nobody is signed in.
     */
    fun currentUserId(): String? = auth.currentUserOrNull()?.id

    fun currentUserEmail(): String? = auth.currentUserOrNull()?.email
}
