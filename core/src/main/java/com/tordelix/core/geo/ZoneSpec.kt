package com.tordelix.core.geo

/**
 * Immutable description of one geofence zone. [ring] is the zone's polygon as a list of
 * coordinate pairs.
 */
data class ZoneSpec(
    val id: String,
    val siteId: String,
    val name: String,
    val zoneKind: String,
    val ring: List<Pair<Double, Double>>,
    val enterBufferM: Int,
    val exitBufferM: Int,
    val enterDwellS: Int,
    val exitDwellS: Int,
    val centroidLat: Double,
    val centroidLng: Double,
    /** Radius of the ring around the centroid, in metres. */
    val boundingRadiusM: Double,
)
