/*
 * Keeps a watch-side view of shift state and phone reachability, and sends shift changes and clock
 * requests to the phone through the Wearable Data Layer. observeWatchState reads the stored shift
 * item once and checks reachability once, then registers listeners that keep updating the shared
 * StateFlow `current`. Every snapshot written to `current` is forwarded to the collector.
 * publishShiftState writes the same path and keys that the reader parses, and requestClockToggle
 * sends a one-off message to each connected node.
 */
package com.tordelix.wear.sync

import android.content.Context
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.NodeClient
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** Syncs shift state with the phone over /dealer/shift_state (keys isSignedIn, isClockedIn, zone, ts). */
class WearPhoneSync(private val ctx: Context) {
    private val data: DataClient = Wearable.getDataClient(ctx)
    private val messages: MessageClient = Wearable.getMessageClient(ctx)
    private val nodes: NodeClient = Wearable.getNodeClient(ctx)
    private val capabilities: CapabilityClient = Wearable.getCapabilityClient(ctx)

    /**
     * Shared by every flow from observeWatchState, so a listener registered by one collector also
     * changes what the other collectors see.
     */
    private val current = MutableStateFlow(WatchSnapshot(false, false, false))

    fun observeWatchState(): Flow<WatchSnapshot> = callbackFlow {
        // Initial read (if available)
        runCatching {
            val items = data.dataItems.await()
            items.forEach { item ->
                if (item.uri.path == "/dealer/shift_state") {
                    val map = DataMapItem.fromDataItem(item).dataMap
                    // Only the sign-in, clock and zone fields are copied, so reachability set
                    // elsewhere survives; the "ts" key is never read.
                    current.value = current.value.copy(
                        isSignedIn = map.getBoolean("isSignedIn", false),
                        isClockedIn = map.getBoolean("isClockedIn", false),
                        zone = map.getString("zone")?.ifEmpty { null }
                    )
                }
            }
            // Releasing the buffer frees the items it holds.
            items.release()
        }
        // Initial reachability via Capability API if available, fallback to connected nodes
        if (!runCatching {
                // If the capability lookup throws, any connected node counts as a reachable phone
                // instead.
                val capInfo = capabilities.getCapability("tordelix_phone", CapabilityClient.FILTER_REACHABLE).await()
                current.value = current.value.copy(isPhoneReachable = capInfo.nodes.isNotEmpty())
            }.isSuccess) {
            runCatching { val nodeList = nodes.connectedNodes.await(); current.value = current.value.copy(isPhoneReachable = nodeList.isNotEmpty()) }
        }

        // Same parsing as the initial read, applied to each change event on the shift path.
        val dataListener = DataClient.OnDataChangedListener { dataEvents ->
            for (event in dataEvents) {
                if (event.dataItem.uri.path == "/dealer/shift_state") {
                    val map = DataMapItem.fromDataItem(event.dataItem).dataMap
                    current.value = current.value.copy(
                        isSignedIn = map.getBoolean("isSignedIn", false),
                        isClockedIn = map.getBoolean("isClockedIn", false),
                        zone = map.getString("zone")?.ifEmpty { null }
                    )
                }
            }
        }
        data.addListener(dataListener)

        // Capability-based reachability updates
        val capListener = CapabilityClient.OnCapabilityChangedListener { capInfo ->
            current.value = current.value.copy(isPhoneReachable = capInfo.nodes.isNotEmpty())
        }
        capabilities.addListener(capListener, "tordelix_phone")

        // Emit initial then stream updates
        trySend(current.value)
        val job = CoroutineScope(coroutineContext).launch { current.collect { trySend(it) } }

        // Removing both listeners on close stops them writing into `current` after the collector
        // has gone.
        awaitClose {
            data.removeListener(dataListener)
            capabilities.removeListener(capListener)
            job.cancel()
        }
    }

    suspend fun requestClockToggle(clockIn: Boolean): Boolean {
        return runCatching {
            // Sends to every connected node, not only nodes with the phone capability.
            val nodeList = nodes.connectedNodes.await()
            // Returns true only when each send completes, so a failure part-way gives false even
            // if some nodes got the message.
            if (nodeList.isEmpty()) return@runCatching false
            val payload = (if (clockIn) "in" else "out").toByteArray(Charsets.UTF_8)
            nodeList.forEach { node ->
                messages.sendMessage(node.id, "/dealer/clock_toggle", payload).await()
            }
            true
        }.getOrElse { false }
    }

    /** Publishes the shift state to the data layer. */
    suspend fun publishShiftState(
        isSignedIn: Boolean,
        isClockedIn: Boolean,
        zone: String? = null
    ) {
        // Setting "ts" to the current time makes each put differ, so the phone still sees a change
        // when the flags are unchanged.
        val req = PutDataMapRequest.create("/dealer/shift_state").apply {
            dataMap.putBoolean("isSignedIn", isSignedIn)
            dataMap.putBoolean("isClockedIn", isClockedIn)
            dataMap.putString("zone", zone ?: "")
            dataMap.putLong("ts", System.currentTimeMillis())
        }.asPutDataRequest().setUrgent()
        runCatching {
            data.putDataItem(req).await()
        }.onFailure {
            // Failures are ignored
        }
    }
}
