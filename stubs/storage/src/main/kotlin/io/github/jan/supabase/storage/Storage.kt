// Stands in for supabase-kt's storage module (storage-kt 2.x is not served): only what the app
// calls, `client.storage.from(bucket).upload(path, bytes, upsert)`, as a real HTTP upload to
// <supabaseUrl>/storage/v1/object/<bucket>/<path> with the apikey and the session's token.
package io.github.jan.supabase.storage

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.annotations.SupabaseInternal
import io.github.jan.supabase.gotrue.auth
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.isSuccess

/** The storage API of this client. */
val SupabaseClient.storage: Storage get() = Storage(this)

class Storage(private val client: SupabaseClient) {
    /** The bucket named [bucketId]. */
    fun from(bucketId: String): BucketApi = BucketApi(client, bucketId)
}

class BucketApi(private val client: SupabaseClient, val bucketId: String) {
    /**
     * Uploads [data] to [path]; with [upsert] an existing object is replaced, otherwise it is an
     * error. Returns the object's key, `<bucket>/<path>`; throws when the server refuses.
     */
    @OptIn(SupabaseInternal::class)
    suspend fun upload(path: String, data: ByteArray, upsert: Boolean = false): String {
        val token = client.auth.currentAccessTokenOrNull() ?: client.supabaseKey
        val response = client.httpClient.httpClient.post("${client.supabaseHttpUrl}/storage/v1/object/$bucketId/$path") {
            bearerAuth(token)
            header("x-upsert", upsert.toString())
            setBody(ByteArrayContent(data, ContentType.Application.OctetStream))
        }
        // A refused upload throws IllegalStateException here, where supabase-kt throws one of its
        // RestException types.
        if (!response.status.isSuccess()) error("Upload of $bucketId/$path failed: ${response.status.value} ${response.bodyAsText()}")
        return "$bucketId/$path"
    }
}
