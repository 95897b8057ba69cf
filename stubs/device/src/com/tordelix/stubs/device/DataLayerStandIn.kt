// Stands in for the Wearable data layer of Google Play services (play-services-wearable 19.x), which
// Robolectric lacks: an in-memory bus in one JVM between two nodes, the phone and the watch. Wearable's
// clients are answered from it; a data item put by one node is kept and, while the nodes are connected,
// delivered as DATA_CHANGED to the other node's listeners and registered WearableListenerServices; a
// message goes to the other node's onMessageReceived. A client's node is the app whose code asks for it
// (com.tordelix.android: the phone, com.tordelix.wear: the watch), else the context's package.
package com.tordelix.stubs.device

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.data.DataHolder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.Asset
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataItemAsset
import com.google.android.gms.wearable.DataItemBuffer
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.NodeClient
import com.google.android.gms.wearable.PutDataRequest
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object DataLayerStandIn {
    const val PHONE = "phone"
    const val WATCH = "watch"

    private var owner: Application? = null
    private var connected = true
    private val views = mapOf(PHONE to LinkedHashMap<Uri, Item>(), WATCH to LinkedHashMap<Uri, Item>())
    private val unsynced = mutableListOf<Item>()
    private val services = mutableListOf<Pair<String, Class<out WearableListenerService>>>()
    private val running = mutableMapOf<Class<*>, WearableListenerService>()
    private val dataListeners = mutableListOf<Pair<String, DataClient.OnDataChangedListener>>()
    private val messageListeners = mutableListOf<Pair<String, MessageClient.OnMessageReceivedListener>>()
    private val capabilityListeners = mutableListOf<Triple<String, String, CapabilityClient.OnCapabilityChangedListener>>()
    private val capabilities = mapOf(PHONE to mutableSetOf<String>(), WATCH to mutableSetOf())
    private var nextRequestId = 1
    private val main = Handler(Looper.getMainLooper())

    /** The bus belongs to the running app: a new one (a new test) starts empty and connected. */
    private fun <T> fresh(block: () -> T): T {
        val app = RuntimeEnvironment.getApplication()
        if (owner !== app) {
            owner = app
            connected = true
            views.values.forEach { it.clear() }
            listOf(unsynced, services, dataListeners, messageListeners, capabilityListeners).forEach { it.clear() }
            running.clear()
            capabilities.values.forEach { it.clear() }
            // The phone app declares it in res/values/wear.xml (android_wear_capabilities).
            capabilities.getValue(PHONE).add("tordelix_phone")
        }
        return block()
    }

    /** Registers a WearableListenerService of [node]'s app, as its manifest would; built on first delivery. */
    @Synchronized fun listen(node: String, service: Class<out WearableListenerService>) {
        // Registered services get every data item and message sent to their node, whatever its
        // path; the real layer only wakes a WearableListenerService for the actions and paths its
        // manifest intent filters name.
        fresh { services += node to service }
    }

    /** Connects or disconnects the two nodes; on reconnecting, data items put meanwhile are synced. */
    fun setConnected(value: Boolean) {
        val pending = synchronized(this) {
            fresh { connected = value }
            // Every call notifies all capability listeners, even when the connection state does
            // not change; the real CapabilityClient calls them only on a change.
            capabilityListeners.forEach { (node, name, l) -> main.post { l.onCapabilityChanged(capability(node, name)) } }
            if (value) unsynced.toList().also { unsynced.clear() } else emptyList()
        }
        pending.forEach { sync(it) }
    }

    /** The data map of the item at [path] as [node] sees it (its own items and those synced to it). */
    @Synchronized fun dataMap(node: String, path: String): DataMap? =
        fresh { views.getValue(node).values.lastOrNull { it.uri.path == path }?.let { DataMapItem.fromDataItem(it).dataMap } }

    fun dataClient(context: Context, node: String): DataClient = Data(context, node)
    fun messageClient(context: Context, node: String): MessageClient = Messages(context, node)
    fun nodeClient(context: Context, node: String): NodeClient = Nodes(context, node)
    fun capabilityClient(context: Context, node: String): CapabilityClient = Capabilities(context, node)

    /** The node of the app whose code is asking. */
    internal fun nodeOf(context: Context): String {
        val caller = Thread.currentThread().stackTrace.map { it.className }
            .firstOrNull { it.startsWith("com.tordelix.") && !it.startsWith("com.tordelix.stubs.") }
            ?: context.packageName
        return if (caller.startsWith("com.tordelix.wear")) WATCH else PHONE
    }

    private fun other(node: String) = if (node == PHONE) WATCH else PHONE

    private fun node(id: String): Node = object : Node {
        override fun getId() = id
        override fun getDisplayName() = id.replaceFirstChar { it.uppercase() }
        override fun isNearby() = true
    }

    @Synchronized private fun reachable(from: String): List<Node> = fresh { if (connected) listOf(node(other(from))) else emptyList() }

    @Synchronized private fun capability(from: String, name: String, all: Boolean = false) = object : CapabilityInfo {
        private val nodes = if (name in capabilities.getValue(other(from)) && (all || connected)) setOf(node(other(from))) else emptySet()
        override fun getName() = name
        override fun getNodes() = nodes
    }

    private fun put(from: String, request: PutDataRequest): Item {
        val item = Item(Uri.Builder().scheme("wear").authority(from).path(request.uri.path).build(), request.data ?: ByteArray(0))
        val now = synchronized(this) {
            fresh { views.getValue(from)[item.uri] = item }
            connected.also { if (!it) unsynced += item }
        }
        // Each put is delivered, even when its bytes equal the item already stored; the real data
        // layer raises DATA_CHANGED only when the data differs.
        if (now) sync(item)
        return item
    }

    private fun sync(item: Item) {
        val to = other(item.uri.authority!!)
        val (types, listeners) = synchronized(this) {
            views.getValue(to)[item.uri] = item
            services.filter { it.first == to }.map { it.second } to dataListeners.filter { it.first == to }.map { it.second }
        }
        val event = object : DataEvent {
            override fun getType() = DataEvent.TYPE_CHANGED
            override fun getDataItem() = item
            override fun freeze() = this
            override fun isDataValid() = true
        }
        // Services and listeners alike are called on the main looper; the real
        // WearableListenerService runs its callbacks on a background thread.
        main.post {
            types.forEach { service(it).onDataChanged(StandInBuffers.events(listOf(event))) }
            listeners.forEach { it.onDataChanged(StandInBuffers.events(listOf(event))) }
        }
    }

    private fun send(from: String, to: String, path: String, data: ByteArray?): Task<Int> {
        val (requestId, types, listeners) = synchronized(this) {
            if (!fresh { connected } || to != other(from)) {
                return Tasks.forException(ApiException(Status(4000, "TARGET_NODE_NOT_CONNECTED")))
            }
            Triple(nextRequestId++, services.filter { it.first == to }.map { it.second }, messageListeners.filter { it.first == to }.map { it.second })
        }
        val event = object : MessageEvent {
            override fun getRequestId() = requestId
            override fun getPath() = path
            override fun getSourceNodeId() = from
            override fun getData() = data ?: ByteArray(0)
        }
        main.post {
            types.forEach { service(it).onMessageReceived(event) }
            listeners.forEach { it.onMessageReceived(event) }
        }
        return Tasks.forResult(requestId)
    }

    /**
     * A service is built once per class and kept for the rest of the test, never destroyed, while
     * the system may destroy the real service when it is idle.
     */
    @Synchronized private fun service(type: Class<out WearableListenerService>) =
        running.getOrPut(type) { Robolectric.buildService(type).create().get() }

    private class Item(private val u: Uri, private var bytes: ByteArray) : DataItem {
        override fun getUri() = u
        override fun getData() = bytes
        override fun setData(data: ByteArray?) = apply { bytes = data ?: ByteArray(0) }
        /**
         * Assets of the put request are dropped, so getAssets is always empty, unlike the real
         * DataItem, which carries them.
         */
        override fun getAssets(): Map<String, DataItemAsset> = emptyMap()
        /**
         * freeze hands back this same object, which setData can still change, whereas the real
         * freeze returns an immutable copy.
         */
        override fun freeze() = this
        override fun isDataValid() = true
    }

    /**
     * Client calls that are not stood in throw at once instead of giving a Task, where the real
     * clients answer them.
     */
    private fun no(): Nothing = throw UnsupportedOperationException("not stood in")

    private class Data(context: Context, private val node: String) : DataClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
        override fun putDataItem(request: PutDataRequest): Task<DataItem> = Tasks.forResult(put(node, request))
        override fun getDataItems(): Task<DataItemBuffer> =
            Tasks.forResult(synchronized(DataLayerStandIn) { fresh { StandInBuffers.items(views.getValue(node).values.toList()) } })
        override fun addListener(listener: DataClient.OnDataChangedListener): Task<Void> {
            synchronized(DataLayerStandIn) { fresh { dataListeners += node to listener } }
            return Tasks.forResult(null)
        }
        override fun removeListener(listener: DataClient.OnDataChangedListener): Task<Boolean> =
            Tasks.forResult(synchronized(DataLayerStandIn) { dataListeners.removeAll { it.second === listener } })
        override fun addListener(listener: DataClient.OnDataChangedListener, uri: Uri, filter: Int): Task<Void> = no()
        override fun deleteDataItems(uri: Uri): Task<Int> = no()
        override fun deleteDataItems(uri: Uri, filter: Int): Task<Int> = no()
        override fun getDataItem(uri: Uri): Task<DataItem> = no()
        override fun getDataItems(uri: Uri): Task<DataItemBuffer> = no()
        override fun getDataItems(uri: Uri, filter: Int): Task<DataItemBuffer> = no()
        override fun getFdForAsset(asset: Asset): Task<DataClient.GetFdForAssetResponse> = no()
        override fun getFdForAsset(asset: DataItemAsset): Task<DataClient.GetFdForAssetResponse> = no()
    }

    private class Messages(context: Context, private val node: String) : MessageClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
        override fun sendMessage(nodeId: String, path: String, data: ByteArray?): Task<Int> = send(node, nodeId, path, data)
        override fun addListener(listener: MessageClient.OnMessageReceivedListener): Task<Void> {
            synchronized(DataLayerStandIn) { fresh { messageListeners += node to listener } }
            return Tasks.forResult(null)
        }
        override fun removeListener(listener: MessageClient.OnMessageReceivedListener): Task<Boolean> =
            Tasks.forResult(synchronized(DataLayerStandIn) { messageListeners.removeAll { it.second === listener } })
        override fun addListener(listener: MessageClient.OnMessageReceivedListener, uri: Uri, filter: Int): Task<Void> = no()
        override fun addRpcService(service: MessageClient.RpcService, path: String): Task<Void> = no()
        override fun addRpcService(service: MessageClient.RpcService, path: String, nodeId: String): Task<Void> = no()
        override fun removeRpcService(service: MessageClient.RpcService): Task<Boolean> = no()
        override fun sendRequest(nodeId: String, path: String, data: ByteArray?): Task<ByteArray> = no()
    }

    private class Nodes(context: Context, private val node: String) : NodeClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
        override fun getConnectedNodes(): Task<List<Node>> = Tasks.forResult(reachable(node))
        override fun getLocalNode(): Task<Node> = Tasks.forResult(node(node))
        override fun getCompanionPackageForNode(nodeId: String): Task<String> = no()
        override fun getNodeId(address: String): Task<String> = no()
    }

    private class Capabilities(context: Context, private val node: String) : CapabilityClient(context, GoogleApi.Settings.DEFAULT_SETTINGS) {
        override fun getCapability(name: String, filter: Int): Task<CapabilityInfo> =
            Tasks.forResult(capability(node, name, all = filter == FILTER_ALL))
        override fun addListener(listener: CapabilityClient.OnCapabilityChangedListener, name: String): Task<Void> {
            synchronized(DataLayerStandIn) { fresh { capabilityListeners += Triple(node, name, listener) } }
            return Tasks.forResult(null)
        }
        override fun removeListener(listener: CapabilityClient.OnCapabilityChangedListener): Task<Boolean> =
            Tasks.forResult(synchronized(DataLayerStandIn) { capabilityListeners.removeAll { it.third === listener } })
        override fun removeListener(listener: CapabilityClient.OnCapabilityChangedListener, name: String): Task<Boolean> =
            Tasks.forResult(synchronized(DataLayerStandIn) { capabilityListeners.removeAll { it.third === listener && it.second == name } })
        override fun addListener(listener: CapabilityClient.OnCapabilityChangedListener, uri: Uri, filter: Int): Task<Void> = no()
        override fun addLocalCapability(name: String): Task<Void> = no()
        override fun getAllCapabilities(filter: Int): Task<Map<String, CapabilityInfo>> = no()
        override fun removeLocalCapability(name: String): Task<Void> = no()
    }
}

@Implements(value = Wearable::class, isInAndroidSdk = false)
class ShadowWearable {
    companion object {
        @JvmStatic @Implementation
        fun getDataClient(context: Context): DataClient = DataLayerStandIn.dataClient(context, DataLayerStandIn.nodeOf(context))

        @JvmStatic @Implementation
        fun getMessageClient(context: Context): MessageClient = DataLayerStandIn.messageClient(context, DataLayerStandIn.nodeOf(context))

        @JvmStatic @Implementation
        fun getNodeClient(context: Context): NodeClient = DataLayerStandIn.nodeClient(context, DataLayerStandIn.nodeOf(context))

        @JvmStatic @Implementation
        fun getCapabilityClient(context: Context): CapabilityClient = DataLayerStandIn.capabilityClient(context, DataLayerStandIn.nodeOf(context))
    }
}

/**
 * The buffers StandInBuffers hands on carry no Play services DataHolder (the JVM's verifier refuses its
 * bytecode as shipped), so their constructors, which read its status, do nothing here.
 */
@Implements(value = DataEventBuffer::class, isInAndroidSdk = false)
class ShadowDataEventBuffer {
    @Suppress("UNUSED_PARAMETER", "FunctionName")
    @Implementation fun __constructor__(holder: DataHolder?) {}
}

@Implements(value = DataItemBuffer::class, isInAndroidSdk = false)
class ShadowDataItemBuffer {
    @Suppress("UNUSED_PARAMETER", "FunctionName")
    @Implementation fun __constructor__(holder: DataHolder?) {}
}
