package com.tordelix.wear.sync

/** 워치 상태 스냅샷. */
data class WatchSnapshot(
    val isPhoneReachable: Boolean,
    val isSignedIn: Boolean,
    val isClockedIn: Boolean,
    val zone: String? = null,
)
