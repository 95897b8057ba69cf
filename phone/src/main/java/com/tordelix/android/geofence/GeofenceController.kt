/*
 * Turns a list of zones into system geofences that all share one PendingIntent. Each register call
 * first removes every fence tied to that intent and then adds the new set, so a call replaces the
 * previous set rather than extending it. Adding is asynchronous, and its failures, including a
 * missing location permission, are only logged.
 */
package com.tordelix.android.geofence

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.tordelix.core.geo.ZoneSpec

/**
 * Registers one system geofence per zone (request id = zone id), a circle around the zone's
 * centroid that covers its ring and exit buffer. Transitions go to [GeofenceBroadcastReceiver].
 * Registering an empty list unregisters everything.
 */
class GeofenceController(private val context: Context) {
    private val client = LocationServices.getGeofencingClient(context)

    /**
     * A fixed request code of 0 and the same Intent give every controller instance an equal
     * PendingIntent, so a new instance can remove fences an earlier one added.
     */
    private val pendingIntent: PendingIntent = PendingIntent.getBroadcast(
        context,
        0,
        Intent(context, GeofenceBroadcastReceiver::class.java),
        // The geofencing service fills the triggering geofences into the intent, so it must be
        // mutable.
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
    )

    fun register(zones: List<ZoneSpec>) {
        // This runs before the empty check, so register(emptyList()) still clears the earlier
        // fences.
        client.removeGeofences(pendingIntent)
        if (zones.isEmpty()) return
        // The radius is the zone's bounding radius plus its exit buffer. For example, 150 m + 50 m
        // gives a 200 m circle, so the exit transition fires only past the buffer.
        val fences = zones.map { zone ->
            Geofence.Builder()
                .setRequestId(zone.id)
                .setCircularRegion(
                    zone.centroidLat,
                    zone.centroidLng,
                    (zone.boundingRadiusM + zone.exitBufferM).toFloat(),
                )
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                .build()
        }
        // INITIAL_TRIGGER_ENTER makes the system report an enter right away for any zone the
        // device is already inside when the fences are added.
        val request = GeofencingRequest.Builder()
            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            .addGeofences(fences)
            .build()
        // Without location permission, addGeofences throws SecurityException at once, while other
        // failures arrive later through the task's failure listener.
        try {
            client.addGeofences(request, pendingIntent)
                .addOnFailureListener { Log.w(TAG, "geofence registration failed", it) }
        } catch (e: SecurityException) {
            Log.w(TAG, "no location permission; geofences not registered", e)
        }
    }

    private companion object {
        const val TAG = "GeofenceController"
    }
}
