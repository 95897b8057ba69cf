// Stands in for Firebase Cloud Messaging's device side (firebase-messaging 24.x), which Robolectric lacks:
// FirebaseMessaging.getInstance().token answers with a token this stand-in makes, and a token rotation or
// a push message reaches the app's FirebaseMessagingService (the one its manifest names for
// com.google.firebase.MESSAGING_EVENT) as FCM delivers them.
package com.tordelix.stubs.device

import android.content.Context
import android.content.Intent
import com.google.android.datatransport.TransportFactory
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.events.Subscriber
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal
import com.google.firebase.inject.Provider
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID
import java.util.concurrent.Executor
import org.robolectric.Robolectric
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

object FcmStandIn {
    private var token: String? = null

    /** This device's registration token, made on first use. */
    @Synchronized fun token(): String = token ?: newToken()

    /**
     * The token is a random UUID made here and kept until rotateToken replaces it, not one issued
     * by FCM's servers.
     */
    @Synchronized private fun newToken() = "standin-fcm-" + UUID.randomUUID().toString().replace("-", "")
        .also { token = it }

    /** FCM rotates the token: the new one goes to the app's messaging service's onNewToken. */
    fun rotateToken(context: Context): String = newToken().also { service(context).onNewToken(it) }

    /** FCM delivers [message] (build it with RemoteMessage.Builder) to the app's messaging service. */
    fun deliver(context: Context, message: RemoteMessage) = service(context).onMessageReceived(message)

    private fun service(context: Context): FirebaseMessagingService {
        val found = context.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.packageName), 0,
        ).single().serviceInfo
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(found.name) as Class<out FirebaseMessagingService>
        return Robolectric.buildService(type).create().get()
    }

    /** The one FirebaseMessaging of the process, built without Firebase's component wiring. */
    internal val instance: FirebaseMessaging by lazy {
        val hidden = { name: String -> Class.forName("com.google.firebase.messaging.$name") }
        ReflectionHelpers.callConstructor(
            FirebaseMessaging::class.java,
            ClassParameter(FirebaseApp::class.java, null),
            ClassParameter(FirebaseInstanceIdInternal::class.java, null),
            ClassParameter(Provider::class.java, null),
            ClassParameter(Subscriber::class.java, null),
            ClassParameter(hidden("Metadata"), null),
            ClassParameter(hidden("GmsRpc"), null),
            ClassParameter(Executor::class.java, null),
            ClassParameter(Executor::class.java, null),
            ClassParameter(Executor::class.java, null),
        )
    }
}

@Implements(value = FirebaseMessaging::class, isInAndroidSdk = false)
class ShadowFirebaseMessaging {
    /** FCM's own wiring (Firebase components, Play services' registration) is not run. */
    @Suppress("UNUSED_PARAMETER", "FunctionName")
    @Implementation
    fun __constructor__(
        app: FirebaseApp?, iid: FirebaseInstanceIdInternal?, transport: Provider<TransportFactory>?, subscriber: Subscriber?,
        @ClassName("com.google.firebase.messaging.Metadata") metadata: Any?,
        @ClassName("com.google.firebase.messaging.GmsRpc") rpc: Any?,
        initExecutor: Executor?, taskExecutor: Executor?, fileExecutor: Executor?,
    ) = Unit

    /**
     * The Task is already complete when it is returned, whereas FCM's completes only after
     * registering with its servers.
     */
    @Implementation
    fun getToken(): Task<String> = Tasks.forResult(FcmStandIn.token())

    companion object {
        // No FirebaseApp needs to be initialized here, unlike FCM, whose getInstance throws
        // IllegalStateException when the default app is missing.
        @JvmStatic @Implementation
        fun getInstance(): FirebaseMessaging = FcmStandIn.instance
    }
}
