/*
 * Holds an RGBA color as four bytes and returns each channel as 0..255; an argument outside that
 * range keeps only its low 8 bits, so 300 reads back as 44.
 */
package org.welvavio.common.imaging;

public class Color {
	private byte a;
	private byte r;
	private byte g;
	private byte b;
	
	public Color(int r, int g, int b, int a) {
		this.a = (byte)a;
		this.r = (byte)r;
		this.g = (byte)g;
		this.b = (byte)b;
	}

	public int getAlpha() {
		return (a + 256) % 256;
	}
	
	public int getRed() {
		return (r + 256) % 256;
	}
	
	public int getGreen() {
		return (g + 256) % 256;
	}
	
	public int getBlue() {
		return (b + 256) % 256;
	}
	
}
