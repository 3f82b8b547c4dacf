package org.welvavio.base.sightline;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.welvavio.compatibility.DrawableImage;

/**
 * Joins plotted pixels into pen strokes and draws them in black ink. Pixels that touch (also
 * diagonally) the end of a stroke extend it, a pixel touching the ends of two strokes joins them,
 * and steps in one direction become one line.
 */
public class PenInkTracer {

	private static final int[] INK = { 0xff, 0, 0, 0 };

	/** Strokes that later pixels may still extend. */
	private final List<ArrayDeque<int[]>> open = new ArrayList<ArrayDeque<int[]>>();
	private final List<ArrayDeque<int[]>> done = new ArrayList<ArrayDeque<int[]>>();

	public void plot(int x, int y) {
		int[] p = { x, y };
		ArrayDeque<int[]> stroke = null;
		for (Iterator<ArrayDeque<int[]>> it = open.iterator(); it.hasNext();) {
			ArrayDeque<int[]> candidate = it.next();
			boolean last = touches(candidate.peekLast(), p);
			if (!last && !touches(candidate.peekFirst(), p)) continue;
			if (!last) reverse(candidate);
			if (stroke == null) {
				add(candidate, p);
				stroke = candidate;
			} else {
				// The pixel ends stroke and touches the end of candidate: both become one.
				while (!candidate.isEmpty()) add(stroke, candidate.pollLast());
				it.remove();
				return;
			}
		}
		if (stroke == null) {
			stroke = new ArrayDeque<int[]>();
			stroke.add(p);
			open.add(stroke);
		}
	}

	/**
	 * Declares that later pixels fall in the region from (x0, y0) up to but not including (x1,
	 * y1): strokes whose ends cannot touch it are finished.
	 */
	public void setActiveRegion(int x0, int y0, int x1, int y1) {
		for (Iterator<ArrayDeque<int[]>> it = open.iterator(); it.hasNext();) {
			ArrayDeque<int[]> stroke = it.next();
			if (!near(stroke.peekFirst(), x0, y0, x1, y1) && !near(stroke.peekLast(), x0, y0, x1, y1)) {
				done.add(stroke);
				it.remove();
			}
		}
	}

	/**
	 * Draws every stroke with a pen of the given width; a lone pixel is a one-pixel dash. Rows
	 * count from the image's bottom, as the plotted pixels do.
	 */
	public void render(DrawableImage image, int width) {
		done.addAll(open);
		open.clear();
		int top = image.getHeight() - 1;
		for (ArrayDeque<int[]> stroke : done) {
			int[] from = stroke.peekFirst();
			if (stroke.size() == 1) {
				image.drawLine(from[0], top - from[1], from[0] + 1, top - from[1], width, INK);
				continue;
			}
			for (int[] to : stroke) {
				if (to != from) image.drawLine(from[0], top - from[1], to[0], top - to[1], width, INK);
				from = to;
			}
		}
	}

	private static boolean touches(int[] a, int[] b) {
		return Math.abs(a[0] - b[0]) <= 1 && Math.abs(a[1] - b[1]) <= 1;
	}

	private static boolean near(int[] p, int x0, int y0, int x1, int y1) {
		return p[0] >= x0 - 1 && p[0] <= x1 && p[1] >= y0 - 1 && p[1] <= y1;
	}

	private static void reverse(ArrayDeque<int[]> stroke) {
		ArrayDeque<int[]> reversed = new ArrayDeque<int[]>();
		while (!stroke.isEmpty()) reversed.add(stroke.pollLast());
		stroke.addAll(reversed);
	}

	/** Appends p, replacing the last point when the step keeps the direction of the one before. */
	private static void add(ArrayDeque<int[]> stroke, int[] p) {
		int[] last = stroke.pollLast();
		int[] before = stroke.peekLast();
		if (before == null || Integer.signum(last[0] - before[0]) != Integer.signum(p[0] - last[0])
				|| Integer.signum(last[1] - before[1]) != Integer.signum(p[1] - last[1])) {
			stroke.add(last);
		}
		stroke.add(p);
	}
}
