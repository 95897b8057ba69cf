// Stands in for the hosted backend as a whole: one local ktor server with Supabase's auth, REST,
// rpc, realtime and storage paths and the invite / SMS web APIs, loaded from a seed file.
// Start: `mvn -q -pl stubs/backend exec:java` (port 54321), or StubBackend.start(port = 0) in a test.
package com.tordelix.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.httpMethod
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class StubBackend private constructor(seed: JsonObject, secret: String) {
    val store = Store()
    val auth = AuthService(store, secret)
    private val rest = Rest(store, auth)
    private val web = Web(store, auth, rest)
    private val realtime = Realtime(store, auth)
    private lateinit var engine: ApplicationEngine

    /** The port the server listens on (127.0.0.1). */
    var port = 0
        private set

    /** What the apps use as the Supabase URL and as both web API bases. */
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        store.load(seed)
        auth.load(seed)
    }

    /** The last e-mailed one-time code for [email] (also printed to the log). */
    fun lastOtp(email: String): String? = auth.lastOtp(email)

    /** The last SMS verification code for the user with [userId] (also printed to the log). */
    fun lastSmsCode(userId: String): String? = web.lastSmsCode(userId)

    /** An uploaded storage object, by bucket and path. */
    fun storedObject(bucket: String, path: String): ByteArray? = web.objects["$bucket/$path"]

    fun stop() = engine.stop(100, 1000)

    private fun serve(requestedPort: Int) {
        engine = embeddedServer(CIO, port = requestedPort, host = "127.0.0.1") {
            install(WebSockets)
            routing {
                // None of these auth paths looks at an apikey header, whereas Supabase's gateway
                // refuses requests that lack one.
                route("/auth/v1") {
                    post("/token") {
                        call.guard {
                            val body = call.jsonBody().jsonObject
                            // Only the password and refresh_token grants are answered here; any
                            // other grant_type, including ones GoTrue accepts such as pkce, gets a
                            // 400 unsupported_grant_type.
                            call.respondJson(HttpStatusCode.OK, when (call.request.queryParameters["grant_type"]) {
                                "password" -> auth.passwordGrant(body)
                                "refresh_token" -> auth.refresh(body)
                                else -> throw ApiError(400, "unsupported_grant_type", "unsupported grant type")
                            })
                        }
                    }
                    post("/otp") { call.guard { auth.sendOtp(call.jsonBody().jsonObject); call.respondJson(HttpStatusCode.OK, JsonObject(emptyMap())) } }
                    post("/verify") { call.guard { call.respondJson(HttpStatusCode.OK, auth.verify(call.jsonBody().jsonObject)) } }
                    post("/logout") { call.guard { auth.logout(call.bearer()); call.respondJson(HttpStatusCode.NoContent, null) } }
                    get("/user") {
                        call.guard {
                            val acc = auth.userId(call.bearer())?.let { auth.accountById(it) }
                                ?: throw ApiError(401, "bad_jwt", "invalid JWT")
                            call.respondJson(HttpStatusCode.OK, auth.userJson(acc))
                        }
                    }
                }
                route("/rest/v1/rpc/{fn}") { handle { call.guard { rest.rpc(call, call.parameters["fn"]!!) } } }
                route("/rest/v1/{table}") { handle { call.guard { rest.table(call, call.parameters["table"]!!) } } }
                route("/storage/v1/object/{bucket}/{path...}") {
                    handle {
                        call.guard {
                            web.storage(call, call.parameters["bucket"]!!, call.parameters.getAll("path")!!.joinToString("/"), call.request.httpMethod.value)
                        }
                    }
                }
                webSocket("/realtime/v1/websocket") { realtime.serve(this) }
                get("/api/invites/{token}") { call.guard { web.inviteInfo(call, call.parameters["token"]!!) } }
                post("/auth/accept-invite") { call.guard { web.acceptInvite(call) } }
                get("/i/{token}") { call.guard { web.invitePage(call, call.parameters["token"]!!, false) } }
                post("/i/{token}") { call.guard { web.invitePage(call, call.parameters["token"]!!, true) } }
                get("/forgot-password") { call.guard { web.forgotPassword(call, false) } }
                post("/forgot-password") { call.guard { web.forgotPassword(call, true) } }
                get("/reset-password") { call.guard { web.resetPassword(call, false) } }
                post("/reset-password") { call.guard { web.resetPassword(call, true) } }
                post("/api/mobile/sms-verify-send") { call.guard { web.smsSend(call) } }
                post("/api/mobile/sms-verify-check") { call.guard { web.smsCheck(call) } }
            }
        }
        engine.start(wait = false)
        port = runBlocking { engine.resolvedConnectors().first().port }
    }

    companion object {
        /** The signing key of this stand-in's tokens; a fixed default keeps saved sessions valid across restarts. */
        private val SECRET = System.getProperty("stub.jwtSecret") ?: "local-stand-in-signing-key"

        /** The bundled seed (stubs/backend/src/main/resources/seed.json). */
        fun defaultSeed(): String =
            StubBackend::class.java.getResourceAsStream("/seed.json")!!.bufferedReader().use { it.readText() }

        /** Starts a server on [port] (0 picks a free one) holding the rows of [seed] (JSON text). */
        fun start(port: Int = 0, seed: String = defaultSeed()): StubBackend =
            StubBackend(Json.parseToJsonElement(seed).jsonObject, SECRET).also { it.serve(port) }
    }
}

/** Runs the stand-in: args[0] or -Dstub.port (default 54321), args[1] or -Dstub.seed (a seed file). */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: System.getProperty("stub.port")?.toInt() ?: 54321
    val seed = (args.getOrNull(1) ?: System.getProperty("stub.seed"))?.let { File(it).readText() } ?: StubBackend.defaultSeed()
    val server = StubBackend.start(port, seed)
    println("[stand-in] backend on ${server.baseUrl} (run the apps with -Dtordelix.backend=${server.baseUrl})")
    Thread.currentThread().join()
}

internal fun ApplicationCall.bearer(): String? =
    request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }

internal suspend fun ApplicationCall.jsonBody(): JsonElement =
    receiveText().let { if (it.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(it) }

internal suspend fun ApplicationCall.respondJson(status: HttpStatusCode, body: JsonElement?) =
    respondText(body?.toString() ?: "", ContentType.Application.Json, status)

/** Runs a handler, answering an [ApiError] or a malformed body in the shape both clients decode. */
private suspend fun ApplicationCall.guard(block: suspend () -> Unit) {
    val error = try {
        block()
        return
    } catch (e: ApiError) {
        e
    } catch (e: SerializationException) {
        ApiError(400, "PGRST102", e.message ?: "invalid JSON")
    } catch (e: IllegalArgumentException) {
        ApiError(400, "PGRST100", e.message ?: "bad request")
    }
    // Every error carries both the PostgREST keys (code, message, details, hint) and the GoTrue
    // keys (error_code, msg), where Supabase sends only the set of the service that failed; hint
    // is always null here.
    respondJson(HttpStatusCode.fromValue(error.status), buildJsonObject {
        put("code", error.code)
        put("error_code", error.code)
        put("message", error.message)
        put("msg", error.message)
        put("details", error.details)
        put("hint", null as String?)
    })
}
