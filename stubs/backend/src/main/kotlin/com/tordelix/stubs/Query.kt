// Stands in for PostgREST's query language: the filters, order and column lists that postgrest-kt
// sends (eq, neq, gt, gte, lt, lte, in, is, like, ilike, not.*, and=(..), or=(..); order=a.desc.nullslast; select with
// embedded many-to-one / one-to-many tables), applied to JSON rows.
package com.tordelix.stubs

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A failure answered as PostgREST / GoTrue would: HTTP status, error code, message. */
class ApiError(val status: Int, val code: String, message: String, val details: String? = null) :
    RuntimeException(message)

/** The text of a JSON value as the database would print it; null for SQL NULL. */
fun text(e: JsonElement?): String? = when (e) {
    null, JsonNull -> null
    is JsonPrimitive -> e.content
    else -> e.toString()
}

private fun instantOf(s: String): Instant? =
    runCatching { OffsetDateTime.parse(s.replace(' ', 'T')).toInstant() }.getOrNull()
        ?: runCatching { LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC).toInstant() }.getOrNull()

/** Numbers as numbers, dates and timestamps as instants, anything else as text. */
fun compareText(a: String, b: String): Int {
    val x = a.toDoubleOrNull()
    val y = b.toDoubleOrNull()
    // Two values that both parse as numbers compare as numbers even in a text column, so "10"
    // sorts after "9" here, while PostgreSQL compares text lexically.
    if (x != null && y != null) return x.compareTo(y)
    val i = instantOf(a)
    val j = instantOf(b)
    if (i != null && j != null) return i.compareTo(j)
    return a.compareTo(b)
}

/** One `column=op.value` condition. */
class Filter(val column: String, raw: String) {
    private val negate = raw.startsWith("not.")
    val op: String
    val value: String

    init {
        val rest = raw.removePrefix("not.")
        op = rest.substringBefore('.')
        value = rest.substringAfter('.', "")
    }

    fun matches(row: JsonObject): Boolean = test(text(row[column])) != negate

    /**
     * In like and ilike only * and % act as wildcards here; _ is escaped and matches just itself,
     * whereas SQL LIKE takes it as any one character.
     */
    private fun test(v: String?): Boolean = when (op) {
        "is" -> when (value.lowercase()) {
            "null" -> v == null
            "not_null" -> v != null
            else -> v == value.lowercase()
        }
        "in" -> v != null && listItems(value).any { compareText(v, it) == 0 }
        "like", "ilike" -> v != null && Regex(
            value.split('*', '%').joinToString(".*") { Regex.escape(it) },
            if (op == "ilike") setOf(RegexOption.IGNORE_CASE) else emptySet(),
        ).matches(v)
        else -> v != null && when (op) {
            "eq" -> compareText(v, value) == 0
            "neq" -> compareText(v, value) != 0
            "gt" -> compareText(v, value) > 0
            "gte" -> compareText(v, value) >= 0
            "lt" -> compareText(v, value) < 0
            "lte" -> compareText(v, value) <= 0
            else -> throw ApiError(400, "PGRST100", "unknown operator $op")
        }
    }

    companion object {
        /** Items of `(a,b,"c,d")`. */
        fun listItems(list: String): List<String> =
            splitTop(list.trim().removePrefix("(").removeSuffix(")")).map { it.trim().removeSurrounding("\"") }
    }
}

/** A query parameter as a row test: `col=op.value`, or `and=(a.eq.1,or(b.lt.2,c.is.null))` / `or=(...)`. */
fun condition(name: String, raw: String): (JsonObject) -> Boolean {
    val logic = Regex("""(not\.)?(and|or)""").matchEntire(name) ?: return Filter(name, raw)::matches
    val parts = splitTop(raw.trim().removePrefix("(").removeSuffix(")")).map { item ->
        val t = item.trim()
        Regex("""((?:not\.)?(?:and|or))\((.*)\)""").matchEntire(t)?.let { condition(it.groupValues[1], it.groupValues[2]) }
            ?: Filter(t.substringBefore('.'), t.substringAfter('.'))::matches
    }
    val any = logic.groupValues[2] == "or"
    return { row -> (if (any) parts.any { it(row) } else parts.all { it(row) }) != logic.groupValues[1].isNotEmpty() }
}

/** Splits on commas that are outside quotes and parentheses. */
fun splitTop(s: String): List<String> {
    val out = mutableListOf<String>()
    var depth = 0
    var quoted = false
    val cur = StringBuilder()
    for (c in s) {
        when {
            c == '"' -> { quoted = !quoted; cur.append(c) }
            quoted -> cur.append(c)
            c == '(' -> { depth++; cur.append(c) }
            c == ')' -> { depth--; cur.append(c) }
            c == ',' && depth == 0 -> { out += cur.toString(); cur.clear() }
            else -> cur.append(c)
        }
    }
    if (cur.isNotEmpty()) out += cur.toString()
    return out.filter { it.isNotBlank() }
}

/** `order=a.desc.nullslast,b.asc` as a comparator. */
fun orderComparator(spec: String): Comparator<JsonObject> {
    val parts = spec.split(',').filter { it.isNotBlank() }.map { it.split('.') }
    return Comparator { r1, r2 ->
        for (p in parts) {
            val desc = "desc" in p
            val nullsFirst = if ("nullsfirst" in p) true else if ("nullslast" in p) false else desc
            val a = text(r1[p[0]])
            val b = text(r2[p[0]])
            val c = when {
                a == null && b == null -> 0
                a == null -> if (nullsFirst) -1 else 1
                b == null -> if (nullsFirst) 1 else -1
                else -> compareText(a, b).let { if (desc) -it else it }
            }
            if (c != 0) return@Comparator c
        }
        0
    }
}

/**
 * Applies a `select=` column list to a row: `*`, `col`, `alias:col`, and embedded tables
 * `table(cols)` / `alias:table(cols)`, found through `<singular>_id` columns on either side.
 */
fun project(store: Store, table: String, row: JsonObject, columns: String?): JsonObject {
    if (columns == null || columns.trim() == "*") return row
    val out = LinkedHashMap<String, JsonElement>()
    for (item in splitTop(columns)) {
        val spec = item.trim()
        val alias = if (':' in spec.substringBefore('(')) spec.substringBefore(':') else null
        val body = if (alias != null) spec.substringAfter(':') else spec
        if ('(' in body) {
            // A !hint after the table name is dropped, so !inner does not remove parent rows
            // without a match, as it does in PostgREST.
            val other = body.substringBefore('(').substringBefore('!')
            val inner = body.substringAfter('(').removeSuffix(")")
            val fk = text(row[other.removeSuffix("s") + "_id"])
            val back = table.removeSuffix("s") + "_id"
            out[alias ?: other] = if (fk != null || row.containsKey(other.removeSuffix("s") + "_id")) {
                store.select(other) { text(it["id"]) == fk }.firstOrNull()
                    ?.let { project(store, other, it, inner) } ?: JsonNull
            } else {
                JsonArray(store.select(other) { text(it[back]) == text(row["id"]) }.map { project(store, other, it, inner) })
            }
        } else if (body == "*") {
            out.putAll(row)
        } else {
            out[alias ?: body] = row[body] ?: JsonNull
        }
    }
    return JsonObject(out)
}
