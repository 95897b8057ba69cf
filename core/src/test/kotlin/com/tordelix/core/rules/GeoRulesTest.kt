/*
 * Pure tests of the geometry helpers and the geofence state machine: Geo's great-circle distance
 * and polygon functions, then GeofenceDecision, which classifies a fix into zones and debounces
 * moves between them. Polygons are lists of (lat, lng) pairs whose last point joins the first
 * implicitly. Distances near a polygon are checked against a flat projection of 111,111 m per
 * degree of latitude, with longitude scaled by the cosine of latitude. classify produces the zone
 * that step consumes, and clockEvent turns a committed move into an automatic clock event or null.
 */
package com.tordelix.core.rules

import com.tordelix.core.geo.Geo
import com.tordelix.core.geo.GeofenceDecision
import com.tordelix.core.geo.GeofenceDecision.Transition
import com.tordelix.core.geo.GeofenceDecision.Zone
import com.tordelix.core.geo.ZoneSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GeoRulesTest {

    private val m = 111_111.0 // metres per degree used by the flat-earth projection

    /** A 0.001° square with its south-west corner at (lat, lng); the ring does not repeat its first point. */
    private fun square(lat: Double, lng: Double, d: Double = 0.001) =
        listOf(lat to lng, lat + d to lng, lat + d to lng + d, lat to lng + d)

    @Test
    fun haversineGivesGreatCircleMetres() {
        // One degree on a 6,371 km sphere is 6,371,000 × π / 180 ≈ 111,195 m, checked within 1 m.
        assertEquals(111_195.0, Geo.haversineMeters(0.0, 0.0, 1.0, 0.0), 1.0)
        assertEquals(0.0, Geo.haversineMeters(45.0, 7.0, 45.0, 7.0), 0.0)
        // Longitude degrees shrink with latitude: one degree east at 60° is half as long.
        assertEquals(111_195.0 / 2, Geo.haversineMeters(60.0, 0.0, 60.0, 1.0), 50.0)
        // Antipodal points give half the circumference, not NaN.
        assertEquals(Math.PI * 6_371_000.0, Geo.haversineMeters(0.0, 0.0, 0.0, 180.0), 1.0)
    }

    @Test
    fun pointInPolygonHandlesConcaveRingsAndTheClosingEdge() {
        // A "U": the notch lng 1..2 above lat 1 is outside.
        val u = listOf(0.0 to 0.0, 3.0 to 0.0, 3.0 to 1.0, 1.0 to 1.0, 1.0 to 2.0, 3.0 to 2.0, 3.0 to 3.0, 0.0 to 3.0)
        // (2, 0.5) lies in the arm at lng 0..1, and (0.5, 1.5) lies in the base below the notch.
        assertTrue(Geo.pointInPolygon(2.0, 0.5, u))
        assertTrue(Geo.pointInPolygon(0.5, 1.5, u))
        // (2, 1.5) sits inside the notch, while the next three points lie outside the ring's
        // bounding box.
        assertFalse(Geo.pointInPolygon(2.0, 1.5, u))
        assertFalse(Geo.pointInPolygon(2.0, -0.5, u))
        assertFalse(Geo.pointInPolygon(2.0, 3.5, u))
        assertFalse(Geo.pointInPolygon(-1.0, 1.0, u))
        // Only the implicit last-to-first edge separates (1, -1) from the inside.
        val tri = listOf(0.0 to 0.0, 0.0 to 10.0, 10.0 to 0.0)
        assertTrue(Geo.pointInPolygon(1.0, 1.0, tri))
        assertFalse(Geo.pointInPolygon(1.0, -1.0, tri))
        // An empty ring contains no point.
        assertFalse(Geo.pointInPolygon(1.0, 1.0, emptyList()))
    }

    @Test
    fun signedDistanceIsNegativeInsidePositiveOutside() {
        val sq = square(0.0, 0.0)
        // The centre of the 0.001° square at the equator is 0.0005° from every edge, 0.0005 ×
        // 111,111 ≈ 55.56 m, and the distance is negative because the point is inside.
        assertEquals(-0.0005 * m, Geo.signedDistanceToPolygonEdge(0.0005, 0.0005, sq), 0.01)
        // The same distance comes out positive for a point 0.0005° east of the east edge at lng
        // 0.001.
        assertEquals(0.0005 * m, Geo.signedDistanceToPolygonEdge(0.0005, 0.0015, sq), 0.01)
        // A point on the edge has zero distance, and abs keeps the check independent of the sign
        // of zero.
        assertEquals(0.0, Math.abs(Geo.signedDistanceToPolygonEdge(0.0005, 0.001, sq)), 1e-6)
        // Beyond a corner the distance is to the vertex, not to the extended edge line.
        assertEquals(Math.sqrt(2.0) * 0.001 * m, Geo.signedDistanceToPolygonEdge(0.002, 0.002, sq), 0.01)
        // An empty ring gives Double.MAX_VALUE, which classify would put at or beyond any exit
        // buffer.
        assertEquals(Double.MAX_VALUE, Geo.signedDistanceToPolygonEdge(0.0, 0.0, emptyList()), 0.0)
    }

    @Test
    fun signedDistanceScalesLongitudeByCosineOfLatitude() {
        val sq = square(60.0, 10.0)
        // 0.001° of longitude east of the east edge at 60°N is about half of 0.001° of latitude.
        assertEquals(0.001 * m * 0.5, Geo.signedDistanceToPolygonEdge(60.0005, 10.002, sq), 0.1)
        // A point 0.001° of latitude north of the square is not scaled: ≈ 111.1 m.
        assertEquals(0.001 * m, Geo.signedDistanceToPolygonEdge(60.002, 10.0005, sq), 0.1)
    }

    @Test
    fun classifyUsesInclusiveBuffers() {
        // classify takes a signed distance and two buffers: a distance at or below minus the first
        // buffer, here −10, is InsideEnter; at or above the second, 20, it is OutsideExit; and
        // everything strictly between, including 0 on the edge, is Between.
        assertEquals(Zone.InsideEnter, GeofenceDecision.classify(-10.0, 10, 20))
        assertEquals(Zone.Between, GeofenceDecision.classify(-9.99, 10, 20))
        assertEquals(Zone.Between, GeofenceDecision.classify(0.0, 10, 20))
        assertEquals(Zone.Between, GeofenceDecision.classify(19.99, 10, 20))
        assertEquals(Zone.OutsideExit, GeofenceDecision.classify(20.0, 10, 20))
        // With a zero first buffer any negative distance counts as InsideEnter, since −0.5 ≤ 0.
        assertEquals(Zone.InsideEnter, GeofenceDecision.classify(-0.5, 0, 25))
    }

    @Test
    fun classifyAFixAgainstAZone() {
        // The fixes below sit about 55.6 m inside, 5 m inside, 15 m outside and 25 m outside the
        // east edge of the square, giving InsideEnter, Between, Between and OutsideExit.
        val zone = ZoneSpec("z", "s", "Lot", "clock_in_trigger", square(0.0, 0.0), 10, 20, 30, 60, 0.0005, 0.0005, 79.0)
        assertEquals(Zone.InsideEnter, GeofenceDecision.classify(0.0005, 0.0005, zone))
        assertEquals(Zone.Between, GeofenceDecision.classify(0.0005, 0.001 - 5 / m, zone)) // 5 m inside
        assertEquals(Zone.Between, GeofenceDecision.classify(0.0005, 0.001 + 15 / m, zone)) // 15 m outside
        assertEquals(Zone.OutsideExit, GeofenceDecision.classify(0.0005, 0.001 + 25 / m, zone))
    }

    /**
     * Dwell is fixed at 30 s to enter and 60 s to exit; since and now are epoch milliseconds, and
     * a commit reports seconds.
     */
    private fun step(observed: Zone, committed: Zone, pending: Zone?, since: Long, now: Long) =
        GeofenceDecision.step(observed, committed, pending, since, now, enterDwellS = 30, exitDwellS = 60)

    @Test
    fun stepDebouncesWithPerDirectionDwell() {
        val t0 = 1_000_000L
        // Observing the committed zone gives NoChange even with another zone pending for 99 s.
        assertEquals(Transition.NoChange, step(Zone.InsideEnter, Zone.InsideEnter, Zone.OutsideExit, t0, t0 + 99_000))
        // Nothing pending (null from the store) or a changed target restarts the clock at now.
        assertEquals(Transition.StartPending(Zone.InsideEnter, t0), step(Zone.InsideEnter, Zone.Unknown, null, 0, t0))
        // Observing OutsideExit while Between is pending restarts the pending clock at now, t0 +
        // 5.
        assertEquals(Transition.StartPending(Zone.OutsideExit, t0 + 5), step(Zone.OutsideExit, Zone.InsideEnter, Zone.Between, t0, t0 + 5))
        // Enter waits enterDwellS, commit is inclusive and reports whole seconds observed.
        assertEquals(Transition.Waiting, step(Zone.InsideEnter, Zone.Unknown, Zone.InsideEnter, t0, t0 + 29_999))
        // 29,999 ms is below the 30 s enter dwell, while exactly 30,000 ms commits and reports 30
        // s.
        assertEquals(Transition.Commit(Zone.Unknown, Zone.InsideEnter, 30), step(Zone.InsideEnter, Zone.Unknown, Zone.InsideEnter, t0, t0 + 30_000))
        // Exit waits exitDwellS instead.
        assertEquals(Transition.Waiting, step(Zone.OutsideExit, Zone.InsideEnter, Zone.OutsideExit, t0, t0 + 45_000))
        // 61,500 ms reports 61 s, so the seconds are truncated rather than rounded.
        assertEquals(Transition.Commit(Zone.InsideEnter, Zone.OutsideExit, 61), step(Zone.OutsideExit, Zone.InsideEnter, Zone.OutsideExit, t0, t0 + 61_500))
        // The buffer band needs no dwell once it is the pending target.
        assertEquals(Transition.Commit(Zone.InsideEnter, Zone.Between, 0), step(Zone.Between, Zone.InsideEnter, Zone.Between, t0, t0))
    }

    @Test
    fun clockEventOnlyForEntryOrExitFromInside() {
        // Every start zone, InsideEnter included, yields auto_clock_in when the move ends in
        // InsideEnter.
        for (from in Zone.entries) assertEquals("auto_clock_in", GeofenceDecision.clockEvent(from, Zone.InsideEnter))
        assertEquals("auto_clock_out", GeofenceDecision.clockEvent(Zone.InsideEnter, Zone.OutsideExit))
        assertEquals("auto_clock_out", GeofenceDecision.clockEvent(Zone.Between, Zone.OutsideExit))
        // A move to OutsideExit clocks out only from InsideEnter or Between; from Unknown or
        // OutsideExit it gives null, as does any move that ends in Between or Unknown.
        assertNull(GeofenceDecision.clockEvent(Zone.Unknown, Zone.OutsideExit))
        assertNull(GeofenceDecision.clockEvent(Zone.OutsideExit, Zone.OutsideExit))
        assertNull(GeofenceDecision.clockEvent(Zone.InsideEnter, Zone.Between))
        assertNull(GeofenceDecision.clockEvent(Zone.OutsideExit, Zone.Unknown))
    }
}
