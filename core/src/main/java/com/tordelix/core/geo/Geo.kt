package com.tordelix.core.geo

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Pure geometry helpers. No Android dependencies.
 */
object Geo {

    private const val EARTH_R = 6_371_000.0

    /**
     * Great-circle distance in meters between two lat/lng pairs.
     */
    fun haversineMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            (sin(dLng / 2) * sin(dLng / 2))
        // min keeps sqrt(a) at or below 1, so rounding near antipodal points cannot push asin out
        // of its domain and yield NaN.
        val c = 2 * asin(min(1.0, sqrt(a)))
        return EARTH_R * c
    }

    /**
     * Ray-casting point-in-polygon test. [ring] is a list of (lat, lng)
     * vertices. Edge-on points may or may not register — callers should
     * also use [signedDistanceToPolygonEdge] to disambiguate near-edge
     * fixes.
     */
    fun pointInPolygon(lat: Double, lng: Double, ring: List<Pair<Double, Double>>): Boolean {
        var inside = false
        val count = ring.size
        // j starts at the last vertex so the closing edge (last to first) is tested, and the ring
        // need not repeat its first point.
        var j = count - 1
        for (i in 0 until count) {
            val (yi, xi) = ring[i]
            val (yj, xj) = ring[j]
            val dy = (yj - yi)
            // Toggles once for each edge that straddles the fix's latitude with the crossing east
            // of the fix. An odd count means inside.
            val intersect = (yi > lat) != (yj > lat) &&
                lng < ((xj - xi) * (lat - yi) / (if (dy == 0.0) 1e-12 else dy)) + xi
            if (intersect) inside = !inside
            j = i
        }
        return inside
    }

    /**
     * Returns the signed distance (meters) from point to polygon: negative
     * when the point is inside the polygon, positive when outside, and
     * zero when the point lies exactly on a vertex/edge. Distances are
     * Euclidean on a flat-earth tangent plane.
     */
    fun signedDistanceToPolygonEdge(
        lat: Double,
        lng: Double,
        ring: List<Pair<Double, Double>>,
    ): Double {
        val n = ring.size
        var minDist = Double.MAX_VALUE
        for (i in 0 until n) {
            val (aLat, aLng) = ring[i]
            // The modulo wraps back to index 0 to include the closing edge. For an empty ring,
            // minDist stays at MAX_VALUE.
            val (bLat, bLng) = ring[(i + 1) % n]
            val d = pointToSegmentMeters(lat, lng, aLat, aLng, bLat, bLng)
            if (d < minDist) minDist = d
        }
        val inside = pointInPolygon(lat, lng, ring)
        return if (inside) -minDist else minDist
    }

    private fun pointToSegmentMeters(
        pLat: Double, pLng: Double,
        aLat: Double, aLng: Double,
        bLat: Double, bLng: Double,
    ): Double {
        // Projects degrees at about 111_111 m per degree, and scales longitude by the cosine of
        // vertex a's latitude. At 60° that is 0.5, so one degree of longitude is about 55_556 m.
        val cosLat = cos(Math.toRadians(aLat))
        val m = 111_111.0
        val ax = aLng * m * cosLat
        val ay = aLat * m
        val px = pLng * m * cosLat
        val py = pLat * m
        val bx = bLng * m * cosLat
        val by = bLat * m
        val dx = bx - ax
        val dy = by - ay
        val len2 = dx * dx + dy * dy
        // A zero-length segment gives t = 0, which is the distance to a itself.
        val t = if (len2 == 0.0) 0.0 else ((px - ax) * dx + (py - ay) * dy) / len2
        val clamped = t.coerceIn(0.0, 1.0)
        val cx = ax + clamped * dx
        val cy = ay + clamped * dy
        return hypot(px - cx, py - cy)
    }
}
