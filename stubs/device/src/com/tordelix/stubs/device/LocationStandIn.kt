// Stands in for Google Play services' location provider and geofencing service (play-services-location
// 21.x), which Robolectric lacks: LocationServices' clients keep the registered geofences and the device's
// location fix in memory, and a triggered geofence reaches the app as Play services sends it (the
// registered PendingIntent, filled with the extras GeofencingEvent.fromIntent reads).
package com.tordelix.stubs.device

import android.Manifest
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object LocationStandIn {
    /** One geofence as the app registered it, with the PendingIntent its transitions go to. */
    class Registration(val geofence: Geofence, val pendingIntent: PendingIntent)

    private var owner: Application? = null
    private val registrations = mutableListOf<Registration>()
    private var fix: Location? = null

    /** The state belongs to the running app: a new one (a new test) starts with none. */
    private fun <T> fresh(block: () -> T): T {
        val app = RuntimeEnvironment.getApplication()
        if (owner !== app) { owner = app; registrations.clear(); fix = null }
        return block()
    }

    /** The geofences registered now. */
    @Synchronized fun registered(): List<Registration> = fresh { registrations.toList() }

    /** The device's location: what getCurrentLocation and lastLocation answer; null for no fix. */
    @Synchronized fun setFix(lat: Double?, lng: Double = 0.0, accuracyM: Float = 5f) {
        fresh {
            fix = lat?.let { Location("fused").apply { latitude = it; longitude = lng; accuracy = accuracyM; time = System.currentTimeMillis() } }
        }
    }

    @Synchronized private fun currentFix(): Location? = fresh { fix }

    /**
     * Play services' side of a transition (Geofence.GEOFENCE_TRANSITION_ENTER / _EXIT) of the registered
     * geofences [requestIds]: sends each one's PendingIntent with the event and the current fix.
     */
    fun trigger(context: Context, transition: Int, vararg requestIds: String) {
        // Every named geofence gets the transition whatever transition types it was built with,
        // and no distance check is made; Play services reports only the transitions a geofence
        // asks for, when the device crosses it.
        registered().filter { it.geofence.requestId in requestIds }.groupBy { it.pendingIntent }.forEach { (pi, regs) ->
            pi.send(context, 0, eventIntent(transition, regs.map { it.geofence }, currentFix()))
        }
    }

    /** The extras GeofencingEvent.fromIntent reads: the transition, the geofences as parcels, the location. */
    fun eventIntent(transition: Int, geofences: List<Geofence>, location: Location?): Intent = Intent()
        .putExtra("com.google.android.location.intent.extra.transition", transition)
        .putExtra("com.google.android.location.intent.extra.geofence_list", ArrayList(geofences.map { marshall(it as Parcelable) }))
        .putExtra("com.google.android.location.intent.extra.triggering_location", location)

    private fun marshall(p: Parcelable): ByteArray {
        val parcel = Parcel.obtain()
        try {
            p.writeToParcel(parcel, 0)
            return parcel.marshall()
        } finally {
            parcel.recycle()
        }
    }

    private fun permitted(context: Context) = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    private fun <T> guarded(context: Context, result: () -> T): Task<T> =
        if (permitted(context)) Tasks.forResult(result()) else Tasks.forException(SecurityException("location permission missing"))

    internal fun geofencingClient(context: Context): GeofencingClient = standIn { name, args ->
        when (name) {
            "addGeofences" -> guarded<Void?>(context) {
                // The request's initial trigger is ignored, so registering sends nothing, where
                // Play services can report ENTER at once for a device already inside.
                val fences = (args[0] as GeofencingRequest).geofences
                synchronized(this) {
                    // A request id registered again replaces the earlier geofence.
                    fresh { registrations.removeAll { r -> fences.any { it.requestId == r.geofence.requestId } } }
                    fences.forEach { registrations.add(Registration(it, args[1] as PendingIntent)) }
                }
                null
            }
            "removeGeofences" -> {
                val what = args[0]
                synchronized(this) {
                    fresh { registrations.removeAll { if (what is PendingIntent) it.pendingIntent == what else it.geofence.requestId in (what as List<*>) } }
                }
                Tasks.forResult<Void?>(null)
            }
            else -> null
        }
    }

    /**
     * getCurrentLocation ignores its priority and cancellation token and answers the stored fix,
     * where Play services works out a fresh location; any other member throws
     * UnsupportedOperationException through standIn.
     */
    internal fun fusedLocationClient(context: Context): FusedLocationProviderClient = standIn { name, _ ->
        when (name) {
            "getCurrentLocation", "getLastLocation" -> guarded(context) { currentFix() }
            else -> null
        }
    }
}

/** An interface of Play services answered by [answer]; a member it does not answer (null) is not stood in. */
internal inline fun <reified T> standIn(crossinline answer: (String, Array<out Any?>) -> Any?): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { self, method, a ->
        when (method.name) {
            "equals" -> self === a!![0]
            "hashCode" -> System.identityHashCode(self)
            "toString" -> "stand-in ${T::class.java.simpleName}"
            else -> answer(method.name, a ?: emptyArray())
                ?: if (method.returnType == Void.TYPE) null else throw UnsupportedOperationException("${method.name} is not stood in")
        }
    } as T

@Implements(value = LocationServices::class, isInAndroidSdk = false)
class ShadowLocationServices {
    companion object {
        @JvmStatic @Implementation
        fun getGeofencingClient(context: Context): GeofencingClient = LocationStandIn.geofencingClient(context)

        @JvmStatic @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = LocationStandIn.fusedLocationClient(context)
    }
}
