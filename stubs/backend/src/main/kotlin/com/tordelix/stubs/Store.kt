// Stands in for the Supabase Postgres database: in-memory tables of JSON rows, the column defaults,
// unique keys, triggers, row-level security and the unread-count view the app relies on, and the
// change feed that realtime publishes.
package com.tordelix.stubs

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** One row change, as realtime reports it: type INSERT / UPDATE / DELETE. */
class Change(val type: String, val table: String, val record: JsonObject?, val old: JsonObject?)

class Store {
    private val tables = HashMap<String, MutableList<JsonObject>>()
    private var lastNow = Instant.EPOCH

    /** Called (inside the store's lock) for every row change. */
    val listeners = CopyOnWriteArrayList<(Change) -> Unit>()

    /** A strictly increasing ISO-8601 instant, so created_at orders rows as they were written. */
    @Synchronized
    fun now(): String {
        var t = Instant.now()
        if (!t.isAfter(lastNow)) t = lastNow.plusNanos(1_000)
        lastNow = t
        // Times come out in Instant's form ending in Z, while PostgREST returns timestamptz values
        // with a +00:00 offset.
        return t.toString()
    }

    @Synchronized
    fun select(table: String, where: (JsonObject) -> Boolean = { true }): List<JsonObject> =
        (if (table == UNREAD_VIEW) unreadView() else tables[table].orEmpty()).filter(where)

    /**
     * Inserts rows, filling what the database would. [conflict] names the columns an upsert
     * matches on; [resolution] is "ignore" or "merge" for an upsert, null for a plain insert
     * (which fails on any unique key, as Postgres' 23505 does).
     */
    @Synchronized
    fun insert(
        table: String,
        rows: List<JsonObject>,
        uid: String?,
        conflict: List<String>? = null,
        resolution: String? = null,
    ): List<JsonObject> {
        if (table == UNREAD_VIEW) throw ApiError(405, "42809", "cannot insert into view $table")
        val list = tables.getOrPut(table) { mutableListOf() }
        val written = mutableListOf<JsonObject>()
        for (given in rows) {
            val key = conflict ?: uniqueKey(table)
            val existing = if (resolution != null) list.firstOrNull { sameKey(it, given, key) } else null
            if (existing != null) {
                if (resolution == "merge") written += replace(table, existing, JsonObject(existing + given + stamp()))
                continue
            }
            val row = fill(table, given, uid)
            // Only id and the table's one listed unique key are checked here. Postgres would
            // reject a row that breaks any other constraint the schema declares, such as a foreign
            // key or NOT NULL.
            for (k in listOf(listOf("id"), uniqueKey(table)).distinct()) {
                if (list.any { sameKey(it, row, k) }) throw ApiError(
                    409, "23505", "duplicate key value violates unique constraint \"${table}_${k.joinToString("_")}_key\"",
                    "Key (${k.joinToString(", ")}) already exists.",
                )
            }
            list += row
            written += row
            emit(Change("INSERT", table, row, null))
            afterInsert(table, row)
        }
        return written
    }

    /** Applies [patch] to every row [where] matches; returns the new rows. */
    @Synchronized
    fun update(table: String, patch: JsonObject, where: (JsonObject) -> Boolean): List<JsonObject> =
        tables[table].orEmpty().filter(where).map { replace(table, it, JsonObject(it + patch + stamp())) }

    @Synchronized
    fun delete(table: String, where: (JsonObject) -> Boolean): List<JsonObject> {
        val list = tables[table] ?: return emptyList()
        val gone = list.filter(where)
        list.removeAll(gone)
        gone.forEach { emit(Change("DELETE", table, null, it)) }
        return gone
    }

    /** What a signed-in user may read and change through REST (row-level security). */
    fun visible(table: String, row: JsonObject, uid: String?): Boolean = when (table) {
        "conversations" -> uid != null && (text(row["created_by"]) == uid ||
            tables["conversation_participants"].orEmpty().any {
                text(it["conversation_id"]) == text(row["id"]) && text(it["user_id"]) == uid
            })
        "user_sms_reminders", "devices" -> uid != null && text(row["user_id"]) == uid
        else -> true
    }

    /**
     * Loads a seed: `{"tables": {"name": [rows]}}`. Strings of the form `$day+N` / `$day-N`
     * (a date N days from today, UTC) and `$day+NTHH:MM` (that day at that UTC time) are
     * resolved at load, so a seed keeps upcoming shifts upcoming.
     */
    @Synchronized
    fun load(seed: JsonObject) {
        for ((name, rows) in seed["tables"]?.jsonObject.orEmpty()) {
            tables.getOrPut(name) { mutableListOf() } += rows.jsonArray.map { r ->
                JsonObject(r.jsonObject.mapValues { (_, v) -> resolveDay(v) })
            }
        }
    }

    private fun resolveDay(v: JsonElement): JsonElement {
        val s = (v as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return v
        val m = Regex("""\${'$'}day([+-]\d+)(T\d\d:\d\d)?""").matchEntire(s) ?: return v
        val day = LocalDate.now(ZoneOffset.UTC).plusDays(m.groupValues[1].toLong())
        val time = m.groupValues[2]
        return JsonPrimitive(if (time.isEmpty()) day.toString() else Instant.parse("$day$time:00Z").toString())
    }

    private fun replace(table: String, old: JsonObject, new: JsonObject): JsonObject {
        val list = tables.getValue(table)
        list[list.indexOf(old)] = new
        emit(Change("UPDATE", table, new, old))
        return new
    }

    private fun emit(c: Change) = listeners.forEach { it(c) }

    private fun stamp() = mapOf("updated_at" to JsonPrimitive(now()))

    private fun sameKey(a: JsonObject, b: JsonObject, key: List<String>) =
        key.all { b.containsKey(it) && text(a[it]) != null && text(a[it]) == text(b[it]) }

    private fun uniqueKey(table: String): List<String> = UNIQUE[table] ?: listOf("id")

    /** Column defaults and the session's user where the app leaves them out. */
    private fun fill(table: String, given: JsonObject, uid: String?): JsonObject {
        // Rows keep the JSON they were given, because no column types are applied. A value is
        // stored and returned exactly as sent, where Postgres would convert it to the column's
        // type or reject it.
        val row = LinkedHashMap<String, JsonElement>(given)
        fun default(column: String, value: Any?) {
            val cur = row[column]
            if (value != null && (cur == null || (column in OWNER_COLUMNS && text(cur).isNullOrBlank()))) {
                row[column] = when (value) {
                    is Boolean -> JsonPrimitive(value)
                    is Number -> JsonPrimitive(value)
                    else -> JsonPrimitive(value.toString())
                }
            }
        }
        default("id", UUID.randomUUID())
        default("created_at", now())
        if (table in OWNED_TABLES) {
            default("user_id", uid)
            default("org_id", tables["users"].orEmpty().firstOrNull { text(it["id"]) == text(row["user_id"]) }?.let { text(it["org_id"]) })
        }
        when (table) {
            "messages" -> { default("sender_user_id", uid); default("kind", "text") }
            "conversations" -> default("created_by", uid)
            "flagged_hours" -> default("created_by", uid)
            "message_reads" -> default("read_at", now())
            "time_events" -> default("occurred_at", now())
            "time_off_requests" -> default("status", "pending")
            "cover_requests" -> default("status", "open")
            "user_availability" -> default("is_available", true)
            "user_sms_reminders" -> { default("enabled", true); default("trigger_kind", "fixed_time") }
            "support_tickets" -> { default("status", "open"); default("severity", "medium") }
            "conversation_participants" -> default("joined_at", now())
        }
        return JsonObject(row)
    }

    /** Triggers: a new message moves its conversation's last_message_at and preview. */
    private fun afterInsert(table: String, row: JsonObject) {
        if (table == "messages") {
            val preview = text(row["body"])?.take(PREVIEW_LEN)
            update("conversations", JsonObject(mapOf(
                "last_message_at" to (row["created_at"] ?: JsonNull),
                "last_message_preview" to (preview?.let { JsonPrimitive(it) } ?: JsonNull),
            ))) { text(it["id"]) == text(row["conversation_id"]) }
        }
    }

    /**
     * unread_messages_by_user: per participant and conversation, the messages of others written
     * after the participant's last_read_at and without a message_reads row of theirs.
     */
    private fun unreadView(): List<JsonObject> {
        val reads = tables["message_reads"].orEmpty().map { text(it["message_id"]) to text(it["user_id"]) }.toSet()
        return tables["conversation_participants"].orEmpty().mapNotNull { p ->
            val user = text(p["user_id"])
            val conv = text(p["conversation_id"])
            val since = text(p["last_read_at"])
            val n = tables["messages"].orEmpty().count { m ->
                text(m["conversation_id"]) == conv && text(m["sender_user_id"]) != user &&
                    (since == null || compareText(text(m["created_at"]) ?: "", since) > 0) &&
                    (text(m["id"]) to user) !in reads
            }
            if (n == 0) null else JsonObject(mapOf(
                "user_id" to JsonPrimitive(user), "conversation_id" to JsonPrimitive(conv), "unread_count" to JsonPrimitive(n),
            ))
        }
    }

    companion object {
        const val UNREAD_VIEW = "unread_messages_by_user"
        private const val PREVIEW_LEN = 120

        /** Tables whose user_id (and org_id) default to the signed-in user's. */
        private val OWNED_TABLES = setOf(
            "time_events", "devices", "consent_records", "user_sms_reminders", "flagged_hours",
            "user_availability", "time_off_requests", "support_tickets", "message_reads",
        )
        private val OWNER_COLUMNS = setOf("user_id", "sender_user_id", "created_by")

        /** Unique keys besides id; also what an upsert without on_conflict matches on. */
        private val UNIQUE = mapOf(
            "conversation_participants" to listOf("conversation_id", "user_id"),
            "message_reads" to listOf("message_id", "user_id"),
            "consent_records" to listOf("user_id", "kind", "version"),
            "devices" to listOf("push_token"),
            "user_sites" to listOf("user_id", "site_id"),
            "time_off_balances" to listOf("user_id", "kind"),
            "users" to listOf("id"),
        )
    }
}
