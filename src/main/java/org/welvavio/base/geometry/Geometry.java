package org.welvavio.base.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Measures on the sphere for point rows [lat, lng, ...] in degrees. Distances and lengths are in
 * metres, areas in square metres.
 */
public final class Geometry {

	/** Mean earth radius. */
	private static final double EARTH_RADIUS = 6371008.8;
	private static final double MERCATOR_RADIUS = 6378137.0;
	/** Chords per quarter circle of a buffer's rounded ends and corners. */
	private static final int ARC_STEPS = 8;
	/** Metres below which two buffer points are one. */
	private static final double EPSILON = 1e-6;

	private Geometry() {}

	/** Great-circle (haversine) distance. */
	public static double distance(double[] a, double[] b) {
		double lat1 = Math.toRadians(a[0]), lat2 = Math.toRadians(b[0]);
		double sinLat = Math.sin((lat2 - lat1) / 2), sinLng = Math.sin(Math.toRadians(b[1] - a[1]) / 2);
		double h = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLng * sinLng;
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(h)));
	}

	public static double length(double[][] coords) {
		if (coords == null) return 0;
		return length(coords, 0, coords.length - 1);
	}

	/** Length of the path from index from to index to, both included. */
	public static double length(double[][] coords, int from, int to) {
		double length = 0;
		for (int i = from; i < to; i++) {
			length += distance(coords[i], coords[i + 1]);
		}
		return length;
	}

	/** Area of a ring, closed or not, with edges taken as straight in lat/lng. */
	public static double area(double[][] ring) {
		if (ring == null || ring.length < 3) return 0;
		double sum = 0;
		for (int i = 0; i < ring.length; i++) {
			double[] p1 = ring[i], p2 = ring[(i + 1) % ring.length];
			double dLng = p2[1] - p1[1];
			// An edge across the antimeridian takes the short way round.
			if (dLng > 180) dLng -= 360; else if (dLng < -180) dLng += 360;
			sum += Math.toRadians(dLng) * (2 + Math.sin(Math.toRadians(p1[0])) + Math.sin(Math.toRadians(p2[0])));
		}
		return Math.abs(sum * EARTH_RADIUS * EARTH_RADIUS / 2);
	}

	/**
	 * Returns [lat, lng]: the area centroid of a polygon, or the length-weighted centre of a line.
	 * A polygon without area falls back to its outline, a line without length to its first point.
	 */
	public static double[] centroid(double[][] coords, boolean polygon) {
		double lat0 = coords[0][0], lng0 = coords[0][1], cos = Math.cos(Math.toRadians(lat0));
		int n = coords.length;
		// Plane around the first point: x east and y north, both in degrees of latitude.
		double[] x = new double[n], y = new double[n];
		for (int i = 0; i < n; i++) {
			x[i] = (coords[i][1] - lng0) * cos;
			y[i] = coords[i][0] - lat0;
		}
		double cx = 0, cy = 0, weight = 0;
		if (polygon) {
			for (int i = 0; i < n; i++) {
				int j = (i + 1) % n;
				double cross = x[i] * y[j] - x[j] * y[i];
				cx += (x[i] + x[j]) * cross;
				cy += (y[i] + y[j]) * cross;
				weight += 3 * cross;
			}
		}
		if (Math.abs(weight) < 1e-18) {
			cx = cy = weight = 0;
			for (int i = 0; i < (polygon ? n : n - 1); i++) {
				int j = (i + 1) % n;
				double len = Math.hypot(x[j] - x[i], y[j] - y[i]);
				cx += (x[i] + x[j]) / 2 * len;
				cy += (y[i] + y[j]) / 2 * len;
				weight += len;
			}
		}
		if (weight == 0) return new double[] { lat0, lng0 };
		return new double[] { lat0 + cy / weight, lng0 + cx / weight / cos };
	}

	/**
	 * The outline of all points within size metres of the line through coords: an open ring of
	 * [lat, lng] rows with rounded ends and corners. A polygon's ring is buffered as its outline
	 * (without the closing edge unless the ring repeats its first point), and the result never has
	 * holes. Null for no points or a size that is not positive.
	 */
	public static double[][] buffer(double[][] coords, double size) {
		if (coords == null || coords.length == 0 || !(size > 0)) return null;
		// Work in Mercator metres around the first point, where a circle of ground radius size
		// has the radius size / cos(lat).
		double[] origin = WebMercator.LatLngToMeters(coords[0][0], coords[0][1]);
		List<double[]> points = new ArrayList<double[]>();
		for (double[] coord : coords) {
			double[] m = WebMercator.LatLngToMeters(coord[0], coord[1]);
			double[] p = new double[] { m[0] - origin[0], m[1] - origin[1],
					size * MERCATOR_RADIUS / EARTH_RADIUS / WebMercator.getScaleFactor(m[1]) };
			if (points.isEmpty() || !same(points.get(points.size() - 1), p)) points.add(p);
		}
		List<double[]> raw = new ArrayList<double[]>();
		if (points.size() == 1) {
			double[] p = points.get(0);
			arc(raw, p, p[2], 0, 2 * Math.PI);
		} else {
			offsetSide(points, raw);
			List<double[]> reversed = new ArrayList<double[]>(points);
			Collections.reverse(reversed);
			offsetSide(reversed, raw);
		}
		List<double[]> ring = outerBoundary(raw);
		double[][] result = new double[ring.size()][];
		for (int i = 0; i < result.length; i++) {
			result[i] = WebMercator.MetersToLatLng(ring.get(i)[0] + origin[0], ring.get(i)[1] + origin[1]);
		}
		return result;
	}

	private static boolean same(double[] a, double[] b) {
		return Math.abs(a[0] - b[0]) < EPSILON && Math.abs(a[1] - b[1]) < EPSILON;
	}

	/**
	 * Appends the offset on the left of the line walked forward, turning clockwise round the
	 * outside of each corner and through the vertex inside it, then the cap round the last point.
	 */
	private static void offsetSide(List<double[]> points, List<double[]> out) {
		int n = points.size();
		for (int i = 0; i < n - 1; i++) {
			double[] a = points.get(i), b = points.get(i + 1);
			double angle = Math.atan2(b[1] - a[1], b[0] - a[0]) + Math.PI / 2;
			out.add(new double[] { a[0] + a[2] * Math.cos(angle), a[1] + a[2] * Math.sin(angle) });
			out.add(new double[] { b[0] + b[2] * Math.cos(angle), b[1] + b[2] * Math.sin(angle) });
			if (i == n - 2) {
				arc(out, b, b[2], angle, Math.PI);
			} else {
				double[] c = points.get(i + 2);
				double[] u = { b[0] - a[0], b[1] - a[1] }, v = { c[0] - b[0], c[1] - b[1] };
				// Clockwise turn of the normal; a reversal goes round the end.
				double turn = -Math.atan2(cross(u, v), u[0] * v[0] + u[1] * v[1]);
				if (Math.abs(turn) > Math.PI - 1e-9) turn = Math.PI;
				if (turn > 0) {
					arc(out, b, b[2], angle, turn);
				} else if (turn < 0) {
					out.add(new double[] { b[0], b[1] });
				}
			}
		}
	}

	/** Appends the points after the start of a clockwise arc, its end included. */
	private static void arc(List<double[]> out, double[] centre, double radius, double start, double sweep) {
		int steps = (int) Math.max(1, Math.ceil(sweep / (Math.PI / 2 / ARC_STEPS) - 1e-9));
		for (int k = 1; k <= steps; k++) {
			double angle = start - sweep * k / steps;
			out.add(new double[] { centre[0] + radius * Math.cos(angle), centre[1] + radius * Math.sin(angle) });
		}
	}

	/**
	 * The outer boundary of a closed, possibly self-crossing, polyline: splits its segments where
	 * they meet, then walks the planar graph anticlockwise from its leftmost node, always taking
	 * the rightmost turn.
	 */
	private static List<double[]> outerBoundary(List<double[]> curve) {
		Graph graph = new Graph();
		List<int[]> segments = new ArrayList<int[]>();
		int first = graph.node(curve.get(0)), from = first;
		for (int i = 1; i <= curve.size(); i++) {
			int to = i < curve.size() ? graph.node(curve.get(i)) : first;
			if (to != from) segments.add(new int[] { from, to });
			from = to;
		}
		int m = segments.size();
		if (m < 3) return graph.nodes;
		List<List<double[]>> splits = new ArrayList<List<double[]>>();
		for (int i = 0; i < m; i++) splits.add(new ArrayList<double[]>());
		// Sweep along the longer side of the extent over segments sorted by their lower end;
		// pairs whose ranges on that axis overlap are tested.
		double[] low = graph.nodes.get(0).clone(), high = low.clone();
		for (double[] p : graph.nodes) {
			for (int k = 0; k < 2; k++) { low[k] = Math.min(low[k], p[k]); high[k] = Math.max(high[k], p[k]); }
		}
		final int axis = high[0] - low[0] >= high[1] - low[1] ? 0 : 1;
		final double[] lower = new double[m], upper = new double[m];
		Integer[] order = new Integer[m];
		for (int i = 0; i < m; i++) {
			double a = graph.nodes.get(segments.get(i)[0])[axis], b = graph.nodes.get(segments.get(i)[1])[axis];
			lower[i] = Math.min(a, b);
			upper[i] = Math.max(a, b);
			order[i] = i;
		}
		Arrays.sort(order, (s, t) -> Double.compare(lower[s], lower[t]));
		for (int i = 0; i < m; i++) {
			int s = order[i];
			for (int j = i + 1; j < m && lower[order[j]] <= upper[s] + EPSILON; j++) {
				int t = order[j];
				if ((s + 1) % m != t && (t + 1) % m != s) graph.intersect(segments, splits, s, t);
			}
		}
		// Undirected edges between merged nodes, per node.
		List<List<Integer>> edges = new ArrayList<List<Integer>>();
		for (int i = 0; i < graph.nodes.size(); i++) edges.add(new ArrayList<Integer>());
		int edgeCount = 0;
		for (int s = 0; s < m; s++) {
			List<double[]> along = splits.get(s);
			along.add(new double[] { 1, segments.get(s)[1] });
			Collections.sort(along, (a, b) -> Double.compare(a[0], b[0]));
			from = graph.find(segments.get(s)[0]);
			for (double[] split : along) {
				int to = graph.find((int) split[1]);
				if (to != from && !edges.get(from).contains(to)) {
					edges.get(from).add(to);
					edges.get(to).add(from);
					edgeCount++;
				}
				from = to;
			}
		}
		List<double[]> nodes = graph.nodes;
		int start = -1;
		for (int i = 0; i < nodes.size(); i++) {
			if (edges.get(i).isEmpty()) continue;
			if (start < 0 || nodes.get(i)[0] < nodes.get(start)[0]
					|| (nodes.get(i)[0] == nodes.get(start)[0] && nodes.get(i)[1] < nodes.get(start)[1])) start = i;
		}
		List<double[]> ring = new ArrayList<double[]>();
		int current = start, firstNext = -1;
		double dx = 0, dy = -1;
		// Each edge is walked at most once each way.
		for (int step = 0; step <= 2 * edgeCount; step++) {
			int next = -1;
			double best = Double.MAX_VALUE;
			for (int candidate : edges.get(current)) {
				double ex = nodes.get(candidate)[0] - nodes.get(current)[0], ey = nodes.get(candidate)[1] - nodes.get(current)[1];
				// Anticlockwise angle from the way back to this edge; going back comes last.
				double angle = Math.atan2(-dx * ey + dy * ex, -dx * ex - dy * ey);
				if (angle < 0) angle += 2 * Math.PI;
				if (angle < 1e-12) angle = 2 * Math.PI;
				if (angle < best) { best = angle; next = candidate; }
			}
			if (firstNext < 0) firstNext = next;
			else if (current == start && next == firstNext) break;
			ring.add(nodes.get(current));
			dx = nodes.get(next)[0] - nodes.get(current)[0];
			dy = nodes.get(next)[1] - nodes.get(current)[1];
			current = next;
		}
		return ring;
	}

	/** Nodes that merge when closer than EPSILON, found through a grid of cells. */
	private static final class Graph {
		private static final double CELL = 0.01;
		final List<double[]> nodes = new ArrayList<double[]>();
		private final List<Integer> parent = new ArrayList<Integer>();
		private final Map<Long, List<Integer>> cells = new HashMap<Long, List<Integer>>();

		private static long cell(double cx, double cy) {
			return (long) Math.floor(cx) * 1000003L + (long) Math.floor(cy);
		}

		int node(double[] p) {
			double cx = p[0] / CELL, cy = p[1] / CELL;
			for (int i = -1; i <= 1; i++) {
				for (int j = -1; j <= 1; j++) {
					List<Integer> near = cells.get(cell(cx + i, cy + j));
					if (near == null) continue;
					for (int n : near) {
						if (same(nodes.get(n), p)) return find(n);
					}
				}
			}
			nodes.add(new double[] { p[0], p[1] });
			parent.add(nodes.size() - 1);
			long key = cell(cx, cy);
			if (!cells.containsKey(key)) cells.put(key, new ArrayList<Integer>());
			cells.get(key).add(nodes.size() - 1);
			return nodes.size() - 1;
		}

		int find(int i) {
			while (parent.get(i) != i) i = parent.get(i);
			return i;
		}

		void union(int a, int b) {
			a = find(a);
			b = find(b);
			if (a != b) parent.set(Math.max(a, b), Math.min(a, b));
		}

		/** Records where segments s and t meet as shared nodes, splitting either where needed. */
		void intersect(List<int[]> segments, List<List<double[]>> splits, int s, int t) {
			int[] sEnds = segments.get(s), tEnds = segments.get(t);
			// An end lying on the other segment is where they meet, for overlaps too.
			boolean touch = false;
			for (int e = 0; e < 2; e++) {
				touch |= onSegment(splits.get(s), sEnds, tEnds[e]);
				touch |= onSegment(splits.get(t), tEnds, sEnds[e]);
			}
			double[] p = nodes.get(sEnds[0]), r = sub(nodes.get(sEnds[1]), p);
			double[] q = nodes.get(tEnds[0]), u = sub(nodes.get(tEnds[1]), q);
			double denominator = cross(r, u);
			if (touch || Math.abs(denominator) <= 1e-12 * Math.hypot(r[0], r[1]) * Math.hypot(u[0], u[1])) return;
			double[] qp = sub(q, p);
			double a = cross(qp, u) / denominator, b = cross(qp, r) / denominator;
			if (a < 0 || a > 1 || b < 0 || b > 1) return;
			int n = node(new double[] { p[0] + a * r[0], p[1] + a * r[1] });
			splits.get(s).add(new double[] { a, n });
			splits.get(t).add(new double[] { b, n });
		}

		/**
		 * Splits the segment between ends at node n when n lies on it, or merges n with the end it
		 * lies on. Returns whether n lies on it.
		 */
		private boolean onSegment(List<double[]> splits, int[] ends, int n) {
			double[] p = nodes.get(ends[0]), r = sub(nodes.get(ends[1]), p), pn = sub(nodes.get(n), p);
			double lr = Math.hypot(r[0], r[1]);
			double along = (pn[0] * r[0] + pn[1] * r[1]) / (lr * lr), e = EPSILON / lr;
			if (along < -e || along > 1 + e || Math.abs(cross(pn, r)) > EPSILON * lr) return false;
			if (along <= e) union(ends[0], n);
			else if (along >= 1 - e) union(ends[1], n);
			else splits.add(new double[] { along, n });
			return true;
		}
	}

	private static double[] sub(double[] a, double[] b) {
		return new double[] { a[0] - b[0], a[1] - b[1] };
	}

	private static double cross(double[] a, double[] b) {
		return a[0] * b[1] - a[1] * b[0];
	}
}
