// Stands in for the web side: the invite portal (invite lookup, accept, the /i/{token} sign-up
// page), the forgot-password pages, SMS phone verification (codes written to the log, not texted)
// and Supabase Storage object uploads (kept in memory).
package com.tordelix.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.request.receiveParameters
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Web(private val store: Store, private val auth: AuthService, private val rest: Rest) {
    private class SmsPending(val phone: String, val code: String)

    private val sms = ConcurrentHashMap<String, SmsPending>()
    private val resets = ConcurrentHashMap<String, String>()

    /** Stored objects by "bucket/path". */
    val objects = ConcurrentHashMap<String, ByteArray>()

    /** The last SMS code made for the user with this id. */
    fun lastSmsCode(userId: String): String? = sms[userId]?.code

    /** GET /api/invites/{token}: what the accept screen shows. */
    suspend fun inviteInfo(call: ApplicationCall, token: String) {
        val inv = invite(token)
        call.respondJson(HttpStatusCode.OK, buildJsonObject {
            if (inv == null) { put("invalid", true); return@buildJsonObject }
            put("email", text(inv["email"]))
            put("org_name", store.select("orgs") { text(it["id"]) == text(inv["org_id"]) }.firstOrNull()?.let { text(it["name"]) })
            put("role", text(inv["role"]))
            put("expired", rest.expired(inv))
            put("used", text(inv["used_at"]) != null)
            put("invalid", false)
        })
    }

    /** POST /auth/accept-invite?token=, Bearer token of the signed-in user. */
    suspend fun acceptInvite(call: ApplicationCall) {
        val uid = auth.userId(call.bearer()) ?: throw Rest.notSignedIn()
        call.respondJson(HttpStatusCode.OK, rest.acceptInvite(call.request.queryParameters["token"] ?: "", uid, null, null))
    }

    /** GET/POST /i/{token}: web sign-up for an invite (name + password), then accept it. */
    suspend fun invitePage(call: ApplicationCall, token: String, post: Boolean) {
        val inv = invite(token)
        val email = inv?.let { text(it["email"]) }
        val problem = when {
            inv == null -> "This invitation link is invalid."
            text(inv["used_at"]) != null -> "This invitation has already been used."
            rest.expired(inv) -> "This invitation has expired."
            else -> null
        }
        if (problem != null || email == null) return call.html("Invitation", "<p>$problem</p>")
        if (!post) {
            return call.html("Invitation", "<p>Join as <b>${esc(text(inv["role"]))}</b> with ${esc(email)}.</p>" +
                "<form method='post'><input name='full_name' placeholder='Full name'>" +
                "<input name='password' type='password' placeholder='Password'><button>Create account</button></form>")
        }
        val form = call.receiveParameters()
        val password = form["password"].orEmpty()
        if (password.length < MIN_PASSWORD) return call.html("Invitation", "<p>Choose a password of at least $MIN_PASSWORD characters.</p>")
        val acc = auth.account(email) ?: auth.add(UUID.randomUUID().toString(), email, password)
        if (acc.password == null) auth.setPassword(email, password)
        rest.acceptInvite(token, acc.id, form["full_name"]?.takeIf { it.isNotBlank() }, null)
        call.html("Invitation", "<p>Your account is ready. Open the app and sign in as ${esc(email)}.</p>")
    }

    /** GET/POST /forgot-password: logs a reset link for a known address. */
    suspend fun forgotPassword(call: ApplicationCall, post: Boolean) {
        if (!post) return call.html("Reset password", "<form method='post'><input name='email' placeholder='E-mail'><button>Send reset link</button></form>")
        val email = call.receiveParameters()["email"].orEmpty().trim().lowercase()
        if (auth.account(email) != null) {
            val code = UUID.randomUUID().toString()
            resets[code] = email
            println("[stand-in mail] password reset for $email: /reset-password?code=$code")
        }
        call.html("Reset password", "<p>If that address has an account, a reset link is on its way.</p>")
    }

    /** GET/POST /reset-password?code=: sets a new password. */
    suspend fun resetPassword(call: ApplicationCall, post: Boolean) {
        val code = call.request.queryParameters["code"].orEmpty()
        val email = resets[code] ?: return call.html("Reset password", "<p>This reset link is invalid or used.</p>")
        if (!post) return call.html("Reset password", "<form method='post'><input name='password' type='password' placeholder='New password'><button>Save</button></form>")
        val password = call.receiveParameters()["password"].orEmpty()
        if (password.length < MIN_PASSWORD) return call.html("Reset password", "<p>Choose at least $MIN_PASSWORD characters.</p>")
        auth.setPassword(email, password)
        resets.remove(code)
        call.html("Reset password", "<p>Password changed. Sign in with it in the app.</p>")
    }

    /** POST /api/mobile/sms-verify-send {phone}: makes a code for the number and logs it. */
    suspend fun smsSend(call: ApplicationCall) {
        val uid = auth.userId(call.bearer()) ?: throw Rest.notSignedIn()
        val phone = text(call.jsonBody().let { it as? JsonObject }?.get("phone")).orEmpty().filter { it.isDigit() || it == '+' }
        if (!Regex("""\+?\d{7,15}""").matches(phone)) throw ApiError(400, "invalid_phone", "Enter a valid phone number")
        val code = auth.code()
        sms[uid] = SmsPending(phone, code)
        println("[stand-in sms] verification code for $phone: $code")
        call.respondJson(HttpStatusCode.OK, buildJsonObject { put("ok", true) })
    }

    /** POST /api/mobile/sms-verify-check {code}: on a match, opts the user's phone in. */
    suspend fun smsCheck(call: ApplicationCall) {
        val uid = auth.userId(call.bearer()) ?: throw Rest.notSignedIn()
        val code = text(call.jsonBody().let { it as? JsonObject }?.get("code"))?.trim()
        val pending = sms[uid]
        if (pending == null || pending.code != code) throw ApiError(400, "invalid_code", "That code is not right")
        sms.remove(uid)
        store.update("users", JsonObject(mapOf(
            "sms_phone" to JsonPrimitive(pending.phone),
            "sms_opt_in_at" to JsonPrimitive(store.now()),
            "sms_opt_out_at" to JsonNull,
        ))) { text(it["id"]) == uid }
        call.respondJson(HttpStatusCode.OK, buildJsonObject { put("ok", true) })
    }

    /** /storage/v1/object/{bucket}/{path}: POST creates (PUT or x-upsert: true replaces), GET reads. */
    suspend fun storage(call: ApplicationCall, bucket: String, path: String, method: String) {
        // Any signed-in user may read, write or delete any bucket and path, whereas Supabase
        // Storage lets row-level policies on its objects decide; only a call whose bearer gives no
        // user id is refused.
        auth.userId(call.bearer()) ?: throw ApiError(403, "Unauthorized", "new row violates row-level security policy")
        val key = "$bucket/$path"
        when (method) {
            "GET" -> return objects[key]?.let { call.respondBytes(it, ContentType.Application.OctetStream) }
                ?: throw ApiError(404, "not_found", "Object not found")
            "DELETE" -> objects.remove(key) ?: throw ApiError(404, "not_found", "Object not found")
            else -> {
                val upsert = method == "PUT" || call.request.headers["x-upsert"] == "true"
                if (!upsert && objects.containsKey(key)) throw ApiError(409, "Duplicate", "The resource already exists")
                // The raw request body is stored with no content type kept, so a GET answers every
                // object as application/octet-stream rather than with the type it was uploaded
                // with, as Supabase Storage would.
                objects[key] = call.receive<ByteArray>()
                println("[stand-in storage] stored $key (${objects[key]!!.size} bytes)")
            }
        }
        call.respondJson(HttpStatusCode.OK, buildJsonObject { put("Key", key); put("Id", UUID.nameUUIDFromBytes(key.toByteArray()).toString()) })
    }

    private fun invite(token: String) = store.select("invites") { text(it["token"]) == token }.firstOrNull()

    private fun esc(s: String?) = s.orEmpty().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private suspend fun ApplicationCall.html(title: String, body: String) =
        respondText("<!doctype html><html><head><title>$title</title></head><body><h1>$title</h1>$body</body></html>", ContentType.Text.Html)

    companion object {
        private const val MIN_PASSWORD = 8
    }
}
