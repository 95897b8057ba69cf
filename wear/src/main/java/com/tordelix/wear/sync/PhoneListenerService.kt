package com.tordelix.wear.sync

import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.WearableListenerService

/**
 * Listens for Wearable Data Layer events. Data changes are currently only
 * passed on to the base implementation.
 */
class PhoneListenerService : WearableListenerService() {

    /**
     * The event buffer is only valid during this call, so don't keep it afterward.
     */
    override fun onDataChanged(dataEvents: DataEventBuffer) {
        super.onDataChanged(dataEvents)
    }
}
