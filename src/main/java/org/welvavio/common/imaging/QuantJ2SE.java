package org.welvavio.common.imaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reduces packed ARGB pixels to a palette of at most a given number of colours (PNG-8 with
 * alpha). Colours are compared premultiplied by alpha, so all fully transparent pixels are one
 * colour. The palette comes from splitting the image's colours, weighted by pixel count, into
 * boxes: each time the box with the largest squared error is cut at the weighted median of its
 * widest channel.
 */
public class QuantJ2SE {

	private final int[] pixels;
	private final int width;
	private final int height;
	private Color[] palette;

	public QuantJ2SE(int[] argb, int width, int height) {
		this.pixels = argb;
		this.width = width;
		this.height = height;
	}

	/**
	 * Returns each pixel's palette index, row by row. With dither, each pixel's error is spread
	 * over its unvisited neighbours (Floyd-Steinberg); fully transparent pixels neither take nor
	 * give error. An image with no more colours than maxColors keeps them exactly.
	 */
	public int[] convert(int maxColors, boolean dither) {
		Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
		for (int pixel : pixels) {
			Integer count = counts.get(normal(pixel));
			counts.put(normal(pixel), count == null ? 1 : count + 1);
		}
		int n = counts.size();
		int[] argbs = new int[n];
		int[][] colours = new int[n][];
		int[] weights = new int[n];
		int i = 0;
		for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
			argbs[i] = entry.getKey();
			colours[i] = premultiplied(entry.getKey());
			weights[i++] = entry.getValue();
		}
		int[] order = new int[n];
		for (i = 0; i < n; i++) order[i] = i;
		List<double[]> boxes = new ArrayList<double[]>();
		if (n > 0) boxes.add(box(colours, weights, order, 0, n));
		while (boxes.size() < maxColors) {
			double[] widest = null;
			for (double[] box : boxes) {
				if (box[3] > 0 && (widest == null || box[3] > widest[3])) widest = box;
			}
			if (widest == null) break;
			int cut = cut(colours, weights, order, (int) widest[0], (int) widest[1], (int) widest[2]);
			boxes.remove(widest);
			boxes.add(box(colours, weights, order, (int) widest[0], cut));
			boxes.add(box(colours, weights, order, cut, (int) widest[1]));
		}
		int[][] entries = new int[boxes.size()][];
		palette = new Color[boxes.size()];
		for (i = 0; i < entries.length; i++) {
			int argb = mean(argbs, weights, order, (int) boxes.get(i)[0], (int) boxes.get(i)[1]);
			entries[i] = premultiplied(argb);
			palette[i] = new Color(argb >> 16 & 0xff, argb >> 8 & 0xff, argb & 0xff, argb >>> 24);
		}
		return dither ? ditherMap(entries) : map(entries);
	}

	/** The palette of the last convert, as RGBA colours. */
	public Color[] getColorModel() {
		return palette;
	}

	private int[] map(int[][] entries) {
		Map<Integer, Integer> nearest = new HashMap<Integer, Integer>();
		int[] result = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			Integer index = nearest.get(normal(pixels[i]));
			if (index == null) {
				index = nearest(entries, premultiplied(normal(pixels[i])));
				nearest.put(normal(pixels[i]), index);
			}
			result[i] = index;
		}
		return result;
	}

	private int[] ditherMap(int[][] entries) {
		int[] result = new int[pixels.length];
		// Error carried into this row and the next, with a column of margin on each side.
		double[][] row = new double[width + 2][4], next = new double[width + 2][4];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int[] colour = premultiplied(normal(pixels[y * width + x]));
				if (colour[0] == 0) {
					result[y * width + x] = nearest(entries, colour);
					continue;
				}
				int[] wanted = new int[4];
				for (int c = 0; c < 4; c++) {
					wanted[c] = (int) Math.round(Math.max(0, Math.min(255, colour[c] + row[x + 1][c])));
				}
				// Premultiplied colour cannot exceed its alpha.
				for (int c = 1; c < 4; c++) wanted[c] = Math.min(wanted[c], wanted[0]);
				int index = nearest(entries, wanted);
				result[y * width + x] = index;
				for (int c = 0; c < 4; c++) {
					double error = colour[c] + row[x + 1][c] - entries[index][c];
					row[x + 2][c] += error * 7 / 16;
					next[x][c] += error * 3 / 16;
					next[x + 1][c] += error * 5 / 16;
					next[x + 2][c] += error / 16;
				}
			}
			double[][] done = row;
			row = next;
			next = done;
			for (double[] e : next) Arrays.fill(e, 0);
		}
		return result;
	}

	private static int nearest(int[][] entries, int[] colour) {
		int best = 0;
		long bestDistance = Long.MAX_VALUE;
		for (int i = 0; i < entries.length; i++) {
			long distance = 0;
			for (int c = 0; c < 4; c++) {
				long d = entries[i][c] - colour[c];
				distance += d * d;
			}
			if (distance < bestDistance) {
				bestDistance = distance;
				best = i;
			}
		}
		return best;
	}

	/** Fully transparent pixels are all the same colour. */
	private static int normal(int argb) {
		return (argb >>> 24) == 0 ? 0 : argb;
	}

	/** [a, r, g, b] with the colour scaled by alpha. */
	private static int[] premultiplied(int argb) {
		int a = argb >>> 24;
		return new int[] { a, ((argb >> 16 & 0xff) * a + 127) / 255, ((argb >> 8 & 0xff) * a + 127) / 255, ((argb & 0xff) * a + 127) / 255 };
	}

	/** [start, end, channel to cut, squared error] of the colours order[start..end). */
	private static double[] box(int[][] colours, int[] weights, int[] order, int start, int end) {
		double[] sum = new double[4], squares = new double[4];
		double total = 0;
		for (int i = start; i < end; i++) {
			int[] colour = colours[order[i]];
			int weight = weights[order[i]];
			total += weight;
			for (int c = 0; c < 4; c++) {
				sum[c] += (double) weight * colour[c];
				squares[c] += (double) weight * colour[c] * colour[c];
			}
		}
		int channel = 0;
		double error = 0, widest = -1;
		for (int c = 0; c < 4; c++) {
			double channelError = squares[c] - sum[c] * sum[c] / total;
			error += channelError;
			if (channelError > widest) {
				widest = channelError;
				channel = c;
			}
		}
		// A single colour cannot be cut.
		return new double[] { start, end, channel, end - start > 1 ? Math.max(0, error) : 0 };
	}

	/** Sorts order[start..end) by the channel and returns the first index after the weighted median. */
	private static int cut(int[][] colours, int[] weights, int[] order, int start, int end, int channel) {
		long[] keys = new long[end - start];
		long total = 0;
		for (int i = start; i < end; i++) {
			keys[i - start] = ((long) colours[order[i]][channel] << 32) | order[i];
			total += weights[order[i]];
		}
		Arrays.sort(keys);
		long below = 0;
		int cut = start + 1;
		for (int i = start; i < end; i++) {
			order[i] = (int) keys[i - start];
			below += weights[order[i]];
			if (below * 2 < total) cut = i + 2;
		}
		return Math.min(cut, end - 1);
	}

	/** The weighted mean colour as ARGB, its colour weighted by alpha too: one colour stays exact. */
	private static int mean(int[] argbs, int[] weights, int[] order, int start, int end) {
		double[] sum = new double[4];
		double total = 0;
		for (int i = start; i < end; i++) {
			int argb = argbs[order[i]];
			double weight = weights[order[i]], alpha = weight * (argb >>> 24);
			total += weight;
			sum[0] += alpha;
			for (int c = 1; c < 4; c++) sum[c] += alpha * (argb >> (24 - 8 * c) & 0xff);
		}
		if (sum[0] == 0) return 0;
		int argb = (int) Math.round(sum[0] / total) << 24;
		for (int c = 1; c < 4; c++) argb |= (int) Math.round(sum[c] / sum[0]) << (24 - 8 * c);
		return argb;
	}
}
