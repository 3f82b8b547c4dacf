/*
 * Stores a width-by-height grid of unsigned 8-bit values in one row-major byte array, read back as
 * 0 to 255, and can build a magnified, bilinearly interpolated copy of one sub-tile.
 */
package org.welvavio.common.imaging;

import java.io.Serializable;
import java.util.Arrays;

public class ByteMatrix implements Serializable {
	
	static final long serialVersionUID = 1L;
	private int width;
	private int height;
	private byte[] pixels;
	
	/**
	 * Leaves the array null and both sizes zero, so reading or writing values needs one of the
	 * sized constructors.
	 */
	public ByteMatrix() {};
	public ByteMatrix(int width, int height) {
		this.width = width;
		this.height = height;
		this.pixels = new byte[width*height];
	}
	/**
	 * Keeps only the low 8 bits of each int, and the source array must hold at least width*height
	 * entries.
	 */
	public ByteMatrix(int[] pixels, int width, int height) {
		this.pixels = new byte[width*height];
		for (int i = 0; i < width*height; i++) {
			this.pixels[i] = (byte)pixels[i];
		}
		this.width = width;
		this.height = height;
	}
	
	public int getWidth() {
		return width;
	}
	public int getHeight() {
		return height;
	}
	public int getValue(int x, int y) {
		// Maps the signed stored byte back to 0..255; for example, a stored -1 gives (256-1)%256 =
		// 255.
		return (256+pixels[width*y + x]) % 256;
	}
	public void setValue(int x, int y, int value) {
		pixels[width*y + x] = (byte)value;
	}
	public void setValue(int x, int y, byte value) {
		pixels[width*y + x] = value;		
	}
	public void clear(int value) {
		Arrays.fill(pixels, (byte) value);
	}
	public byte[] getArray() {
		return pixels;
	}
	/**
	 * Magnifies by 2^dz the sub-tile chosen by x and y to full size, filling each pow-by-pow
	 * output block by interpolating between a source pixel and its right and lower neighbours.
	 */
	public ByteMatrix zoom(int dz, int x, int y) {
		int pow = (int)Math.pow(2, dz);

		// Start of the sub-tile in source pixels: for dz=1 (pow 2), x=3 and width 256, x mod 2 is
		// 1, so dx = 1*256/2 = 128.
		int dx = Math.round((float)(x - (int)Math.floor(x / pow) * pow) * width / pow);
		int dy = Math.round((float)(y - (int)Math.floor(y / pow) * pow) * height / pow);
		ByteMatrix zoomed = new ByteMatrix(width, height);
		for (int xp=0; xp < width; xp += pow) {
			for (int yp=0; yp < height; yp += pow) {
				for (int xoff=0; xoff < pow; xoff++) {
					for (int yoff=0; yoff < pow; yoff++) {
						float xpct = Math.min(1, Math.max(0, ((float)xoff)/pow));
						float ypct = Math.min(1, Math.max(0, ((float)yoff)/pow));

						int left = xp/pow+dx;
						int top = yp/pow+dy;
						// Neighbours are clamped to the last row and column, so edge pixels
						// interpolate with themselves instead of reading past the grid.
						int bottom = Math.min(height-1, top+1);
						int right = Math.min(width-1, left+1);


						zoomed.setValue(xp+xoff, yp+yoff, 
								(int)(
								(getValue(left,top)*(1-xpct)+getValue(right,top)*xpct)*(1-ypct) + 
								(getValue(left, bottom)*(1-xpct)+getValue(right, bottom)*xpct)*ypct));
					}
				}
			}
		}
		return zoomed;
	}
}
