// Stands in for PostgREST (Supabase's /rest/v1): table reads and writes as postgrest-kt sends them,
// and the database functions the app calls through /rest/v1/rpc, each computed from the tables.
package com.tordelix.stubs

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.httpMethod
import io.ktor.server.response.header
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class Rest(private val store: Store, private val auth: AuthService) {

    suspend fun table(call: ApplicationCall, table: String) {
        if (table in HIDDEN) throw ApiError(404, "42P01", "relation \"public.$table\" does not exist")
        val uid = auth.userId(call.bearer())
        val q = call.request.queryParameters
        val filters = q.names().filter { it !in RESERVED }.flatMap { n -> q.getAll(n).orEmpty().map { condition(n, it) } }
        val where = { r: JsonObject -> store.visible(table, r, uid) && filters.all { it(r) } }
        val prefer = call.request.headers.getAll("Prefer").orEmpty().joinToString(",")
        var returning = "return=representation" in prefer
        var status = HttpStatusCode.OK
        var total: Int? = null
        // Only GET, HEAD, POST, PATCH and DELETE are handled. PUT, which PostgREST accepts as a
        // single-row upsert, ends in the 405 branch here.
        val rows: List<JsonObject> = when (call.request.httpMethod) {
            HttpMethod.Get, HttpMethod.Head -> {
                returning = true
                val all = store.select(table, where).let { r -> q["order"]?.let { r.sortedWith(orderComparator(it)) } ?: r }
                total = all.size
                // Paging comes only from the offset and limit query parameters. A Range request
                // header is ignored, whereas PostgREST also pages by it.
                all.drop(q["offset"]?.toInt() ?: 0).let { r -> q["limit"]?.let { r.take(it.toInt()) } ?: r }
            }
            HttpMethod.Post -> {
                status = HttpStatusCode.Created
                val body = call.jsonBody()
                val list = if (body is JsonArray) body.map { it.jsonObject } else listOf(body.jsonObject)
                val resolution = Regex("resolution=(ignore|merge)-duplicates").find(prefer)?.groupValues?.get(1)
                store.insert(table, list, uid, q["on_conflict"]?.split(',')?.map { it.trim() }, resolution)
            }
            HttpMethod.Patch -> store.update(table, call.jsonBody().jsonObject, where)
            HttpMethod.Delete -> store.delete(table, where)
            else -> throw ApiError(405, "PGRST117", "Unsupported HTTP method")
        }
        if (!returning) {
            call.respondJson(if (status == HttpStatusCode.Created) status else HttpStatusCode.NoContent, null)
            return
        }
        val out = rows.map { project(store, table, it, q["select"]) }
        // The range always starts at 0, even after an offset. PostgREST reports the offset, so
        // offset 10 with limit 10 gives 10-19 there but 0-9 here. Any count preference other than
        // exact, such as planned or estimated, leaves the total as *.
        call.response.header("Content-Range", "${if (out.isEmpty()) "*" else "0-${out.size - 1}"}/${if ("count=exact" in prefer) total ?: out.size else "*"}")
        if (call.request.headers["Accept"]?.contains("vnd.pgrst.object") == true) {
            if (out.size != 1) throw ApiError(406, "PGRST116", "JSON object requested, multiple (or no) rows returned", "The result contains ${out.size} rows")
            call.respondJson(status, out[0])
        } else {
            call.respondJson(status, JsonArray(out))
        }
    }

    suspend fun rpc(call: ApplicationCall, name: String) {
        val uid = auth.userId(call.bearer())
        val p = call.jsonBody() as? JsonObject ?: JsonObject(emptyMap())
        val result: JsonElement? = when (name) {
            "accept_invite" -> acceptInvite(p.str("p_token") ?: "", uid, p.str("p_full_name"), p.str("p_phone"))
            "delete_user_account" -> { deleteAccount(uid ?: throw notSignedIn()); null }
            "site_features" -> store.select("sites") { text(it["id"]) == p.str("p_site_id") }
                .firstOrNull()?.get("features") ?: JsonArray(emptyList())
            "get_geofences_geojson" -> JsonArray(zonesOf(listOf(p.str("p_site_id"))))
            "kiosk_punch" -> kioskPunch(p)
            "should_suppress_clock_out" -> JsonArray(listOf(buildJsonObject {
                put("decision", if (insideZone(p.str("p_user_id"), p["p_lat"], p["p_lng"])) "suppress" else "allow")
            }))
            else -> throw ApiError(404, "PGRST202", "Could not find the function public.$name")
        }
        call.respondJson(if (result == null) HttpStatusCode.NoContent else HttpStatusCode.OK, result)
    }

    /** Joins the signed-in user to the invite's org with its role and marks the invite used. */
    fun acceptInvite(token: String, uid: String?, fullName: String?, phone: String?): JsonObject {
        if (uid == null) throw notSignedIn()
        val invite = store.select("invites") { text(it["token"]) == token }.firstOrNull()
            ?: throw ApiError(404, "invite_invalid", "This invitation link is invalid")
        if (text(invite["used_at"]) != null) throw ApiError(409, "invite_used", "This invitation has already been used")
        if (expired(invite)) throw ApiError(410, "invite_expired", "This invitation has expired")
        val email = auth.accountById(uid)?.email
        if (!email.equals(text(invite["email"]), ignoreCase = true)) throw ApiError(403, "invite_email_mismatch", "This invitation is for another e-mail address")
        val patch = buildMap<String, JsonElement> {
            put("org_id", invite["org_id"]!!)
            put("role", invite["role"] ?: JsonPrimitive("staff"))
            fullName?.let { put("full_name", JsonPrimitive(it)) }
            phone?.let { put("phone", JsonPrimitive(it)) }
        }
        if (store.update("users", JsonObject(patch)) { text(it["id"]) == uid }.isEmpty()) {
            store.insert("users", listOf(JsonObject(patch + mapOf("id" to JsonPrimitive(uid), "email" to JsonPrimitive(email)))), uid)
        }
        store.update("invites", JsonObject(mapOf("used_at" to JsonPrimitive(store.now()), "used_by" to JsonPrimitive(uid)))) {
            text(it["id"]) == text(invite["id"])
        }
        return buildJsonObject { put("org_id", invite["org_id"]!!); put("role", patch.getValue("role")) }
    }

    fun expired(invite: JsonObject) = text(invite["expires_at"])?.let { compareText(it, store.now()) < 0 } ?: false

    private fun deleteAccount(uid: String) {
        store.delete("users") { text(it["id"]) == uid }
        for (t in OWNED_BY_USER) store.delete(t) { text(it["user_id"]) == uid }
        auth.remove(uid)
    }

    /** Clock-in zones (table geofences) of the given sites, with their GeoJSON polygons. */
    private fun zonesOf(siteIds: List<String?>): List<JsonObject> =
        store.select("geofences") { text(it["site_id"]) in siteIds && text(it["is_current"]) != "false" }

    /** Finds the user by PIN, writes the time event (toggling clock in/out unless a kind is given). */
    private fun kioskPunch(p: JsonObject): JsonArray {
        val pin = p.str("p_pin") ?: return JsonArray(emptyList())
        val uid = store.select("kiosk_pins") { text(it["pin"]) == pin }.firstOrNull()?.let { text(it["user_id"]) }
        val user = store.select("users") { text(it["id"]) == uid }.firstOrNull() ?: return JsonArray(emptyList())
        val kind = p.str("p_kind") ?: run {
            val last = store.select("time_events") { text(it["user_id"]) == uid && text(it["kind"]) in STATE_KINDS }
                .maxWithOrNull(orderComparator("created_at.asc"))?.let { text(it["kind"]) }
            if (last == null || last.endsWith("clock_out")) "clock_in" else "clock_out"
        }
        val event = store.insert("time_events", listOf(JsonObject(mapOf(
            "org_id" to (user["org_id"] ?: JsonNull),
            "user_id" to JsonPrimitive(uid),
            "site_id" to (p["p_site_id"]?.takeIf { it != JsonNull } ?: user["default_site_id"] ?: JsonNull),
            "kind" to JsonPrimitive(kind),
            "source" to JsonPrimitive("kiosk"),
            "lat" to (p["p_lat"] ?: JsonNull),
            "lng" to (p["p_lng"] ?: JsonNull),
            "accuracy_m" to (p["p_accuracy_m"] ?: JsonNull),
        ))), uid).single()
        return JsonArray(listOf(buildJsonObject {
            put("user_id", uid)
            put("full_name", user["full_name"] ?: JsonNull)
            put("event_id", event["id"]!!)
            put("kind", kind)
            put("occurred_at", event["occurred_at"]!!)
        }))
    }

    /** Whether the point lies in (or within exit_buffer_m of) a clock-in zone of the user's sites. */
    private fun insideZone(uid: String?, latE: JsonElement?, lngE: JsonElement?): Boolean {
        val lat = (latE as? JsonPrimitive)?.content?.toDoubleOrNull() ?: return false
        val lng = (lngE as? JsonPrimitive)?.content?.toDoubleOrNull() ?: return false
        val sites = store.select("user_sites") { text(it["user_id"]) == uid }.map { text(it["site_id"]) } +
            store.select("users") { text(it["id"]) == uid }.map { text(it["default_site_id"]) }
        return zonesOf(sites).filter { text(it["zone_kind"]) == "clock_in_trigger" }.any { z ->
            val ring = z["geojson"]!!.jsonObject["coordinates"]!!.jsonArray[0].jsonArray
                .map { it.jsonArray[0].jsonPrimitive.double to it.jsonArray[1].jsonPrimitive.double }
            val buffer = text(z["exit_buffer_m"])?.toDoubleOrNull() ?: 0.0
            contains(ring, lng, lat) || ring.any { (x, y) -> meters(lat, lng, y, x) <= buffer }
        }
    }

    private fun contains(ring: List<Pair<Double, Double>>, x: Double, y: Double): Boolean {
        var inside = false
        var j = ring.size - 1
        for (i in ring.indices) {
            val (xi, yi) = ring[i]
            val (xj, yj) = ring[j]
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) inside = !inside
            j = i
        }
        return inside
    }

    private fun meters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1) * Math.cos(Math.toRadians((lat1 + lat2) / 2))
        return 6_371_000 * Math.sqrt(dLat * dLat + dLng * dLng)
    }

    private fun JsonObject.str(k: String) = text(this[k])

    companion object {
        /** Server-side tables that REST does not expose. */
        private val HIDDEN = setOf("invites", "kiosk_pins")
        // The columns parameter is only kept out of the filters and has no other effect. PostgREST
        // uses it to choose which keys of the payload an insert takes.
        private val RESERVED = setOf("select", "order", "limit", "offset", "on_conflict", "columns")
        private val STATE_KINDS = listOf("clock_in", "clock_out", "auto_clock_in", "auto_clock_out",
            "break_start", "break_end", "lunch_start", "lunch_end")
        private val OWNED_BY_USER = listOf("user_sites", "devices", "conversation_participants", "user_sms_reminders",
            "user_availability", "consent_records", "kiosk_pins", "message_reads")

        fun notSignedIn() = ApiError(401, "not_authenticated", "Sign in first")
    }
}
