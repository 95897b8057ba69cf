/*
 * Upserts a single device token row into `devices`, so registering an existing key updates it
 * rather than adding a duplicate.
 */
package com.tordelix.core.repository

import com.tordelix.core.model.DeviceRow
import com.tordelix.core.supabase.DealerSupabase
import io.github.jan.supabase.postgrest.postgrest

/**
 * `devices` 테이블에 기기 토큰을 등록한다.
 */
class DeviceRepository {
    suspend fun upsertToken(row: DeviceRow) {
        DealerSupabase.client.postgrest["devices"].upsert(
            listOf(row),
        )
    }
}
