/*
 * Holds an image as a flat byte array with four bytes per pixel in red, green, blue, alpha order,
 * rows laid out one after another. The pixel getters and setters take and return channels in
 * alpha, red, green, blue order. Pixels can be built from or exported to packed 0xAARRGGBB ints,
 * read with bilinear interpolation at fractional coordinates, and overwritten one at a time or all
 * at once.
 */
package org.welvavio.compatibility;

import java.io.Serializable;

public class PixelMatrix implements Serializable, IReadableImage {
	static final long serialVersionUID = 1L;

	private int width;
	private int height;
	/**
	 * Pixel (x, y) starts at byte (y * width + x) * 4; for a width of 10, pixel (3, 2) starts at
	 * 92.
	 */
	private byte[] rgba;

	public PixelMatrix() {}

	public PixelMatrix(int width, int height) {
		this.width = width;
		this.height = height;
		this.rgba = new byte[width * height * 4];
	}

	public PixelMatrix(int[] pixels, int width, int height) {
		this.rgba = new byte[width * height * 4];
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				// For 0x80FF0000 this yields alpha 0x80 and red 0xFF, stored as the bytes FF 00 00
				// 80.
				byte[] value = unpackIntToARGB(pixels[y * width + x]);
				rgba[(y * width + x) * 4] = value[1]; // RED
				rgba[(y * width + x) * 4 + 1] = value[2]; // GREEN
				rgba[(y * width + x) * 4 + 2] = value[3]; // BLUE
				rgba[(y * width + x) * 4 + 3] = value[0]; // alpha
			}
		}
		this.width = width;
		this.height = height;
	}

	public PixelMatrix(byte[] bytes, int width, int height) {
		// Keeps the given array itself, so later writes to it show in this matrix; it must hold
		// width * height * 4 bytes.
		this.rgba = bytes;
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	private byte[] unpackIntToARGB(int pixel) {
		return new byte[]{(byte) (pixel >> 24),  // ALPHA
				(byte) (pixel >> 16),  	// RED
				(byte) (pixel >> 8), 	// GREEN
				(byte) (pixel)};		// BLUE
	}

	private int packARGBToInt(byte a, byte r, byte g, byte b) {
		// Masking with 0xff stops sign extension: the byte 0x80 is -128 and would otherwise set
		// all the upper bits.
		return (a & 0xff) << 24 |
				(r & 0xff) << 16 |
				(g & 0xff) << 8 |
				b & 0xff;
	}

	public int[] getPixel(int x, int y) {
		int i = (this.width * y + x) * 4;
		return new int[] {
				rgba[i + 3] & 0xFF, // ALPHA
				rgba[i] & 0xFF, 	// RED
				rgba[i + 1] & 0xFF, // GREEN
				rgba[i + 2] & 0xFF 	// BLUE
		};
	}

	public void getPixel(int x, int y, int[] argb) {
		int i = (this.width * y + x) * 4;
		argb[0] = rgba[i + 3] & 0xFF; 		// ALPHA
		argb[1] = rgba[i] & 0xFF; 			// RED
		argb[2] = rgba[i + 1] & 0xFF; 		// GREEN
		argb[3] = rgba[i + 2] & 0xFF; 		// BLUE
	}


	/**
	 * Blends the four surrounding pixels bilinearly, with neighbours clamped to the image edges.
	 * At x = 1.25 between red 0 and red 100 on both rows, red is 0 * 0.75 + 100 * 0.25 = 25;
	 * results are truncated to int.
	 */
	public int[] getPixel(double x, double y) {
		int[] tl = getPixel((int) Math.max(0, Math.floor(x)), (int) Math.max(0, Math.floor(y)));
		int[] tr = getPixel((int) Math.min(width-1, Math.ceil(x)), (int) Math.max(0, Math.floor(y)));
		int[] bl = getPixel((int) Math.max(0, Math.floor(x)), (int) Math.min(height-1, Math.ceil(y)));
		int[] br = getPixel((int) Math.min(width-1, Math.ceil(x)), (int) Math.min(height-1, Math.ceil(y)));
		double xpct = x - Math.floor(x);
		double ypct = y - Math.floor(y);

		return new int[] {
				(int) ((tl[0] * (1 - xpct) + tr[0] * xpct) * (1 - ypct) +
						(bl[0] * (1 - xpct) + br[0] * xpct) * ypct),
				(int) ((tl[1] * (1 - xpct) + tr[1] * xpct) * (1 - ypct) +
						(bl[1] * (1 - xpct) + br[1] * xpct) * ypct),
				(int) ((tl[2] * (1 - xpct) + tr[2] * xpct) * (1 - ypct) +
						(bl[2] * (1 - xpct) + br[2] * xpct) * ypct),
				(int) ((tl[3] * (1 - xpct) + tr[3] * xpct) * (1 - ypct) +
						(bl[3] * (1 - xpct) + br[3] * xpct) * ypct)
		};
	}

	public int getPixel(int x, int y, int channel) {
		int i = (this.width * y + x) * 4;
		// Channel 0 is alpha at offset 3; channels 1 to 3 are red, green and blue at offsets 0 to
		// 2.
		return rgba[i + (channel > 0 ? channel - 1 : 3)] & 0xFF;
	}

	public void setPixel(int x, int y, int[] rgb) {
		int i = (this.width * y + x) * 4;
		// Casting keeps only the low eight bits, so 256 is stored as 0.
		rgba[i + 3] = (byte) rgb[0]; // ALPHA
		rgba[i] = (byte) rgb[1]; 	 // RED
		rgba[i + 1] = (byte) rgb[2]; // GREEN
		rgba[i + 2] = (byte) rgb[3]; // BLUE
	}

	public void setPixel(int x, int y, int a, int r, int g, int b) {
		int i = (this.width * y + x) * 4;
		rgba[i + 3] = (byte) a; // ALPHA
		rgba[i] = (byte) r; 	// RED
		rgba[i + 1] = (byte) g; // GREEN
		rgba[i + 2] = (byte) b; // BLUE
	}

	public void clear(int[] argb) {
		clear(argb[0], argb[1], argb[2], argb[3]);
	}

	public void clear(int a, int r, int g, int b) {
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				int i = (this.width * y + x) * 4;
				rgba[i + 3] = (byte) a; // ALPHA
				rgba[i] = (byte) r; 	// RED
				rgba[i + 1] = (byte) g; // GREEN
				rgba[i + 2] = (byte) b; // BLUE
			}
		}
	}

	public byte[] getArray() {
		return rgba;
	}

	public int[] getARGBPackedIntArray() {
		int[] array = new int[this.width * this.height];
		for (int x = 0; x < this.width; x++) {
			for (int y = 0; y < this.height; y++) {
				array[y * width + x] = packARGBToInt(rgba[(y * width + x) * 4 + 3],
						rgba[(y * width + x) * 4],
						rgba[(y * width + x) * 4 + 1],
						rgba[(this.width * y + x) * 4 + 2]);
			}
		}
		return array;
	}
}
