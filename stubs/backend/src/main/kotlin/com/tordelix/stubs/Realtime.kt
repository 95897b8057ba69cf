// Stands in for Supabase Realtime (/realtime/v1/websocket): the Phoenix channel protocol that
// supabase-kt's realtime client speaks (phx_join with postgres_changes, heartbeat, access_token,
// phx_leave) and postgres_changes events for every row the store inserts, updates or deletes.
package com.tordelix.stubs

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class Realtime(private val store: Store, private val auth: AuthService) {
    /** One postgres_changes subscription of a channel; [id] is what events carry in `ids`. */
    private class Sub(val id: Long, val config: JsonObject) {
        val event = text(config["event"]) ?: "*"
        val table = text(config["table"])
        val filter = text(config["filter"])?.let { Filter(it.substringBefore('='), it.substringAfter('=')) }
    }

    private class Conn(val out: Channel<String>) {
        val topics = ConcurrentHashMap<String, List<Sub>>()
    }

    private val conns = CopyOnWriteArraySet<Conn>()
    private val ids = AtomicLong(1)

    init {
        store.listeners += { publish(it) }
    }

    suspend fun serve(session: DefaultWebSocketServerSession) {
        val conn = Conn(Channel(Channel.UNLIMITED))
        conns += conn
        val writer = session.launch { for (m in conn.out) session.send(Frame.Text(m)) }
        try {
            for (frame in session.incoming) {
                if (frame is Frame.Text) runCatching { handle(conn, Json.parseToJsonElement(frame.readText()).jsonObject) }
            }
        } finally {
            conns -= conn
            writer.cancel()
        }
    }

    private fun handle(conn: Conn, msg: JsonObject) {
        val topic = text(msg["topic"]) ?: return
        val ref = text(msg["ref"])
        val payload = msg["payload"] as? JsonObject ?: JsonObject(emptyMap())
        when (text(msg["event"])) {
            "phx_join" -> {
                // An expired or foreign token is refused the way the service does.
                val token = text(payload["access_token"])
                if (runCatching { auth.userId(token) }.isFailure) {
                    send(conn, topic, "system", buildJsonObject {
                        put("status", "error"); put("message", "Invalid token"); put("extension", "system")
                    }, null)
                    return
                }
                // Only the postgres_changes part of the join config is read, so broadcast and
                // presence settings get no reply. Supabase Realtime also serves broadcast and
                // presence on the same channel.
                val changes = (payload["config"] as? JsonObject)?.get("postgres_changes") as? JsonArray ?: JsonArray(emptyList())
                val subs = changes.map { Sub(ids.getAndIncrement(), it.jsonObject) }
                conn.topics[topic] = subs
                send(conn, topic, "phx_reply", buildJsonObject {
                    put("status", "ok")
                    putJsonObject("response") {
                        put("postgres_changes", JsonArray(subs.map { s ->
                            JsonObject(s.config.filterKeys { it in setOf("schema", "table", "filter", "event") } + ("id" to JsonPrimitive(s.id)))
                        }))
                    }
                }, ref)
                send(conn, topic, "system", buildJsonObject {
                    put("status", "ok"); put("message", "Subscribed to PostgreSQL"); put("extension", "postgres_changes"); put("channel", topic.removePrefix("realtime:"))
                }, null)
            }
            "phx_leave" -> {
                conn.topics.remove(topic)
                reply(conn, topic, ref)
                send(conn, topic, "phx_close", JsonObject(emptyMap()), ref)
            }
            else -> reply(conn, topic, ref) // heartbeat, access_token and anything else: acknowledged
        }
    }

    private fun publish(c: Change) {
        val row = c.record ?: c.old ?: return
        val data = buildJsonObject {
            put("type", c.type)
            put("schema", "public")
            put("table", c.table)
            put("commit_timestamp", store.now())
            // Every column is reported with type text, whereas Supabase Realtime gives each
            // column's actual Postgres type.
            put("columns", JsonArray(row.keys.map { buildJsonObject { put("name", it); put("type", "text") } }))
            put("record", c.record ?: JsonObject(emptyMap()))
            put("old_record", c.old ?: JsonObject(emptyMap()))
            put("errors", JsonNull)
        }
        for (conn in conns) for ((topic, subs) in conn.topics) {
            val hit = subs.filter { s ->
                text(s.config["schema"]) == "public" && (s.table == null || s.table == c.table) &&
                    (s.event == "*" || s.event == c.type) && (s.filter?.matches(row) ?: true)
            }
            if (hit.isNotEmpty()) send(conn, topic, "postgres_changes", buildJsonObject {
                put("data", data)
                put("ids", JsonArray(hit.map { JsonPrimitive(it.id) }))
            }, null)
        }
    }

    private fun reply(conn: Conn, topic: String, ref: String?) =
        send(conn, topic, "phx_reply", buildJsonObject { put("status", "ok"); putJsonObject("response") {} }, ref)

    private fun send(conn: Conn, topic: String, event: String, payload: JsonElement, ref: String?) {
        conn.out.trySend(buildJsonObject {
            put("topic", topic); put("event", event); put("payload", payload); put("ref", ref)
        }.toString())
    }
}
