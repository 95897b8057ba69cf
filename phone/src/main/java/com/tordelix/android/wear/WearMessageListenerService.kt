package com.tordelix.android.wear

import android.util.Log
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Phone-side receiver for interactive Wear OS messages: the break, lunch and
 * clock toggle buttons on the watch.
 *
 * Each known message path is forwarded to [WearSyncManager.handleWatchToggle]
 * with the matching [WearSyncManager.ToggleKind].
 */
class WearMessageListenerService : WearableListenerService() {

    /**
     * SupervisorJob keeps one failed toggle from cancelling the scope, so later messages still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        // Make sure the sync manager is initialised before any message is handled.
        WearSyncManager.init(applicationContext)
    }

    override fun onMessageReceived(event: MessageEvent) {
        // Paths other than the three below are ignored without logging.
        when (event.path) {
            "/dealer/break_toggle" -> {
                Log.i(TAG, "watch requested rest-break toggle")
                // Launching returns at once, so the callback never waits on the toggle; toggles
                // launched close together may run concurrently and in any order.
                scope.launch {
                    WearSyncManager.handleWatchToggle(WearSyncManager.ToggleKind.REST)
                }
            }
            "/dealer/lunch_toggle" -> {
                Log.i(TAG, "watch requested lunch toggle")
                scope.launch {
                    WearSyncManager.handleWatchToggle(WearSyncManager.ToggleKind.LUNCH)
                }
            }
            "/dealer/clock_toggle" -> {
                Log.i(TAG, "watch requested clock toggle")
                scope.launch {
                    WearSyncManager.handleWatchToggle(WearSyncManager.ToggleKind.CLOCK)
                }
            }
        }
    }

    companion object {
        private const val TAG = "WearListener"
    }
}
