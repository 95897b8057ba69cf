/*
 * Room database for the pending-punch table, handed out as one lazily built process-wide instance.
 */
package com.tordelix.android.offline

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [PendingPunchEntity::class], version = 1, exportSchema = false)
abstract class OfflineDatabase : RoomDatabase() {
    abstract fun pendingPunchDao(): PendingPunchDao

    companion object {
        @Volatile private var INSTANCE: OfflineDatabase? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance is built, and
         * the recheck inside synchronized stops two racing threads from each building one.
         */
        fun get(ctx: Context): OfflineDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    ctx.applicationContext,
                    OfflineDatabase::class.java,
                    "tordelix-offline.db",
                ).build().also { INSTANCE = it }
            }
    }
}
