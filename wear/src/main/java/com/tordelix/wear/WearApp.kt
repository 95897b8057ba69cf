/*
 * Application subclass that initializes the shared DealerSupabase client when the app process
 * starts, before any screen runs.
 */
package com.tordelix.wear

import android.app.Application

import com.tordelix.core.supabase.DealerSupabase

class WearApp : Application() {
    override fun onCreate() {
        super.onCreate()
        DealerSupabase.init(
            url = "https://your-project.example",
            anonKey = "YOUR_SUPABASE_PUBLISHABLE_KEY",
        )
    }
}
