// Stands in for Supabase Auth (GoTrue), a plain sign-in service: password sign-in for the accounts
// it holds, e-mailed one-time codes (written to the log, not mailed), refresh, logout, the current
// user. Tokens are HS256 JWTs whose `sub` is the users.id the app reads.
package com.tordelix.stubs

import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class AuthService(private val store: Store, secret: String) {
    class Account(val id: String, val email: String, var password: String?, val createdAt: String)

    private val accounts = ConcurrentHashMap<String, Account>()
    private val otps = ConcurrentHashMap<String, String>()
    private val revoked = ConcurrentHashMap.newKeySet<String>()
    private val key = SecretKeySpec(secret.toByteArray(), "HmacSHA256")
    private val random = SecureRandom()
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    /** Seed accounts: `{"auth": [{"id", "email", "password"}]}`. */
    fun load(seed: JsonObject) {
        seed["auth"]?.let { list ->
            for (a in list.jsonArray) {
                val o = a.jsonObject
                add(text(o["id"])!!, text(o["email"])!!, text(o["password"]))
            }
        }
    }

    fun add(id: String, email: String, password: String?): Account =
        Account(id, email.trim().lowercase(), password, store.now()).also { accounts[it.email] = it }

    fun account(email: String): Account? = accounts[email.trim().lowercase()]

    fun accountById(id: String): Account? = accounts.values.firstOrNull { it.id == id }

    fun remove(id: String) {
        accounts.values.removeIf { it.id == id }
    }

    fun setPassword(email: String, password: String) {
        account(email)?.password = password
    }

    /** The last one-time code made for [email], as the log shows it. */
    fun lastOtp(email: String): String? = otps[email.trim().lowercase()]

    fun code(): String = (random.nextInt(900_000) + 100_000).toString()

    fun passwordGrant(body: JsonObject): JsonObject {
        val acc = account(text(body["email"]) ?: "")
        if (acc == null || acc.password == null || acc.password != text(body["password"])) {
            throw ApiError(400, "invalid_credentials", "Invalid login credentials")
        }
        return session(acc)
    }

    /** POST /otp: makes a code for the address (creating the account when asked) and logs it. */
    fun sendOtp(body: JsonObject) {
        val email = text(body["email"])?.trim()?.lowercase()
            ?: throw ApiError(400, "validation_failed", "An e-mail address is required")
        if (account(email) == null) {
            if (body["create_user"]?.jsonPrimitive?.content == "false") throw ApiError(422, "otp_disabled", "Signups not allowed for otp")
            add(UUID.randomUUID().toString(), email, null)
        }
        val code = code()
        // A code here stays valid until it is used or replaced by a newer one; it has no expiry
        // time, unlike GoTrue's one-time codes, which expire.
        otps[email] = code
        println("[stand-in auth] one-time code for $email: $code")
    }

    fun verify(body: JsonObject): JsonObject {
        val email = text(body["email"])?.trim()?.lowercase() ?: ""
        val acc = account(email)
        if (acc == null || otps[email] == null || otps[email] != text(body["token"])?.trim()) {
            throw ApiError(403, "otp_expired", "Token has expired or is invalid")
        }
        otps.remove(email)
        return session(acc)
    }

    fun refresh(body: JsonObject): JsonObject {
        val claims = claims(text(body["refresh_token"]), "refresh")
            ?: throw ApiError(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
        val acc = accountById(text(claims["sub"])!!) ?: throw ApiError(400, "user_not_found", "User not found")
        // Refreshing here ends the old session and starts one with a new session_id; GoTrue keeps
        // the session and only rotates its refresh token.
        revoked += text(claims["session_id"])!!
        return session(acc)
    }

    fun logout(bearer: String?) {
        // Logout here makes the session's access tokens fail at once, since claims() rejects
        // revoked session ids; with GoTrue an access token stays valid until it expires.
        claims(bearer, "access")?.let { revoked += text(it["session_id"])!! }
    }

    /** The user a bearer token belongs to, or null for the anon key / no token. Bad JWTs throw 401. */
    fun userId(bearer: String?): String? {
        if (bearer == null || bearer.count { it == '.' } != 2) return null
        val sub = claims(bearer, "access")?.let { text(it["sub"]) }?.takeIf { accountById(it) != null }
        return sub ?: throw ApiError(401, "PGRST301", "JWT expired or invalid")
    }

    fun userJson(acc: Account): JsonObject = buildJsonObject {
        put("id", acc.id)
        put("aud", "authenticated")
        put("role", "authenticated")
        put("email", acc.email)
        put("email_confirmed_at", acc.createdAt)
        put("phone", "")
        putJsonObject("app_metadata") { put("provider", "email"); putJsonArray("providers") { add(JsonPrimitive("email")) } }
        putJsonObject("user_metadata") {}
        put("created_at", acc.createdAt)
        put("updated_at", acc.createdAt)
    }

    private fun session(acc: Account): JsonObject {
        val sid = UUID.randomUUID().toString()
        val now = Instant.now().epochSecond
        return buildJsonObject {
            put("access_token", jwt(acc, sid, "access", now + ACCESS_TTL))
            put("token_type", "bearer")
            put("expires_in", ACCESS_TTL)
            put("expires_at", now + ACCESS_TTL)
            // The refresh token here is a signed JWT; GoTrue hands out short opaque refresh
            // tokens.
            put("refresh_token", jwt(acc, sid, "refresh", now + REFRESH_TTL))
            put("user", userJson(acc))
        }
    }

    private fun jwt(acc: Account, sid: String, use: String, exp: Long): String {
        val header = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = b64.encodeToString(buildJsonObject {
            put("sub", acc.id); put("email", acc.email); put("role", "authenticated"); put("aud", "authenticated")
            put("session_id", sid); put("use", use); put("iat", Instant.now().epochSecond); put("exp", exp)
            put("jti", UUID.randomUUID().toString())
        }.toString().toByteArray())
        return "$header.$payload.${sign("$header.$payload")}"
    }

    private fun sign(s: String): String = b64.encodeToString(Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(s.toByteArray()))

    private fun claims(token: String?, use: String): JsonObject? {
        val parts = token?.split('.')?.takeIf { it.size == 3 } ?: return null
        if (sign("${parts[0]}.${parts[1]}") != parts[2]) return null
        val c = runCatching { Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(parts[1]))).jsonObject }.getOrNull() ?: return null
        if (text(c["use"]) != use || c["exp"]!!.jsonPrimitive.long < Instant.now().epochSecond) return null
        if (text(c["session_id"]) in revoked) return null
        return c
    }

    companion object {
        const val ACCESS_TTL = 3600L
        const val REFRESH_TTL = 30L * 24 * 3600
    }
}
