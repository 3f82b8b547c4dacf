/*
 * Checks the geometry helpers against hand-worked metre values on a sphere: distance, path length
 * over a range of points, polygon area and centroid, and buffering a line into a ring. The buffer
 * test samples a grid around a difficult line and compares ring membership with an independent
 * planar distance to the line, checking only points more than 3% away from the buffer size.
 */
package org.welvavio.base.geometry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeometryTest {

	/** Metres per degree of latitude on the mean sphere. */
	private static final double DEGREE = 111194.93;

	@Test
	public void distanceAndLengthAreInMetres() {
		// Paris to London, about 344 km.
		assertEquals(343.6e3, Geometry.distance(new double[] { 48.8566, 2.3522 }, new double[] { 51.5074, -0.1278 }), 1e3);
		// The third values (100, 120) leave both lengths unchanged. Each segment is one degree of
		// longitude at the equator, so one segment is DEGREE and the whole path is twice that.
		double[][] path = { { 0, 0, 100 }, { 1, 0, 120 }, { 2, 0 } };
		assertEquals(DEGREE, Geometry.length(path, 1, 2), 1);
		assertEquals(2 * DEGREE, Geometry.length(path), 1);
		// A null path measures 0 instead of throwing.
		assertEquals(0, Geometry.length(null), 0);
	}

	@Test
	public void areaAndCentroidOfASquare() {
		double[][] square = { { 0, 0 }, { 0, 0.01 }, { 0.01, 0.01 }, { 0.01, 0 } };
		// A 0.01-degree side is about 1112 m, so the expected area is about 1.24e6 square metres,
		// with 0.1% tolerance.
		double side = 0.01 * DEGREE;
		assertEquals(side * side, Geometry.area(square), side * side * 1e-3);
		double[][] closed = { { 0, 0 }, { 0, 0.01 }, { 0.01, 0.01 }, { 0.01, 0 }, { 0, 0 } };
		// Repeating the first point to close the ring does not change the area.
		assertEquals(Geometry.area(square), Geometry.area(closed), 1e-6);
		// With false, the segments weigh by length: 0.01 long with midpoint 0.005, and 0.02 long
		// with midpoint 0.02, give (0.01*0.005 + 0.02*0.02) / 0.03 = 0.015.
		assertArrayEquals(new double[] { 0.005, 0.005 }, Geometry.centroid(square, true), 1e-9);
		// A line's centre is weighted by length: the long leg pulls it.
		assertArrayEquals(new double[] { 0, 0.015 }, Geometry.centroid(new double[][] { { 0, 0 }, { 0, 0.01 }, { 0, 0.03 } }, false), 1e-9);
	}

	@Test
	public void bufferHoldsThePointsWithinTheDistanceAndNoneBeyond() {
		// A corner, a sharp turn back and a crossing of its own track.
		double[][] line = { { 47, 8 }, { 47, 8.01 }, { 47.005, 8.012 }, { 46.999, 8.005 }, { 47.003, 8.004 } };
		double size = 150;
		double[][] ring = Geometry.buffer(line, size);
		// Scales longitude degrees to metres at this latitude for distanceToLine.
		double cos = Math.cos(Math.toRadians(47));
		// A 61 by 61 grid, 0.012 degrees of latitude by 0.02 of longitude, reaching several
		// hundred metres past the line on every side.
		for (int i = 0; i <= 60; i++) {
			for (int j = 0; j <= 60; j++) {
				double lat = 46.996 + 0.012 * i / 60, lng = 7.996 + 0.02 * j / 60;
				double d = distanceToLine(line, lat, lng, cos);
				// Points between 97% and 103% of the size are not checked, because the ring's
				// vertices only approximate arcs and the reference distance is planar.
				if (d < 0.97 * size) assertTrue(d + " m inside", contains(ring, lat, lng));
				if (d > 1.03 * size) assertTrue(d + " m outside", !contains(ring, lat, lng));
			}
		}
		double[][] circle = Geometry.buffer(new double[][] { { 10, 20 } }, 1000);
		// A single point buffers to a circle whose every vertex lies 1000 m away, to within 1 m.
		for (double[] p : circle) assertEquals(1000, Geometry.distance(p, new double[] { 10, 20 }), 1);
		assertNull(Geometry.buffer(line, 0));
	}

	/** Even-odd test with lat as y. */
	private static boolean contains(double[][] ring, double lat, double lng) {
		boolean inside = false;
		// j trails i, so each edge ring[j]-ring[i] is tested, including the closing edge from the
		// last vertex to the first.
		for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
			// Toggles when the edge spans the point's latitude and crosses east of it, which
			// counts crossings of an eastward ray.
			if ((ring[i][0] > lat) != (ring[j][0] > lat)
					&& lng < (ring[j][1] - ring[i][1]) * (lat - ring[i][0]) / (ring[j][0] - ring[i][0]) + ring[i][1]) {
				inside = !inside;
			}
		}
		return inside;
	}

	/** Metres to the nearest point of the line, on a local plane. */
	private static double distanceToLine(double[][] line, double lat, double lng, double cos) {
		double best = Double.MAX_VALUE;
		for (int i = 0; i + 1 < line.length; i++) {
			// Coordinates are shifted so the sample point is the origin, in metres.
			double ax = (line[i][1] - lng) * cos * DEGREE, ay = (line[i][0] - lat) * DEGREE;
			double bx = (line[i + 1][1] - lng) * cos * DEGREE, by = (line[i + 1][0] - lat) * DEGREE;
			double dx = bx - ax, dy = by - ay;
			// t is the origin's projection onto the segment, clamped to [0, 1] so the nearest
			// point stays on the segment.
			double t = Math.max(0, Math.min(1, -(ax * dx + ay * dy) / (dx * dx + dy * dy)));
			best = Math.min(best, Math.hypot(ax + t * dx, ay + t * dy));
		}
		return best;
	}
}
