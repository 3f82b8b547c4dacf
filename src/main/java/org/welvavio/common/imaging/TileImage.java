/*
 * Holds one map tile as a row-major array of 4 bytes per pixel (R, G, B, A) and keeps it in step
 * with an encoded form. Instances built from bytes decode lazily: the getters call
 * updateMatrixIfNecessary, which reads PNG data with pngj using one reader per colour type, or
 * passes other formats to the ImageProvider. Compositing, copying, clearing and fading change the
 * pixel array in place and then drop cachedBytes, so the next write re-encodes and caches a fresh
 * PNG. Conversions between 256 and 512 pixel sizes build new instances.
 */
package org.welvavio.common.imaging;

import ar.com.hjg.pngj.IImageLine;
import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineByte;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.ImageLineSetDefault;
import ar.com.hjg.pngj.PngReader;
import ar.com.hjg.pngj.PngWriter;
import ar.com.hjg.pngj.chunks.PngChunkPLTE;
import ar.com.hjg.pngj.chunks.PngChunkTRNS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.DrawableImage;
import org.welvavio.compatibility.ImageProvider;
import org.welvavio.compatibility.PixelMatrix;

public class TileImage {

	/**
	 * Set to 3 after a non-PNG decode and to 4 after a PNG decode; write emits greyscale when it
	 * is 1, and overwriteBlackPixels ignores alpha when it is 3.
	 */
	private int channels = 4;
	private PixelMatrix matrix;
	private ImageProvider imageProvider;
	/**
	 * Encoded image that matches the matrix; while the matrix is still null it is the only copy of
	 * the pixels, so it must not be cleared before the matrix is loaded.
	 */
	private byte[] cachedBytes;
	
	public TileImage(ImageProvider imageProvider, int size) {
		matrix = new PixelMatrix(size, size);
		this.imageProvider = imageProvider;
	}
	
	public TileImage(ImageProvider imageProvider, PixelMatrix matrix) {
		this.matrix = matrix;
		this.imageProvider = imageProvider;
	}
	
	/**
	 * Decoding waits until a getter or pixel operation first needs the matrix.
	 */
	public TileImage(ImageProvider imageProvider, byte[] bytes) {
		cachedBytes = bytes;
		this.imageProvider = imageProvider;
	}
	
	/**
	 * Expands palette indices into RGBA; each palette row is laid out as alpha, red, green, blue.
	 */
	private void readPalette(PixelMatrix matrix, PngReader pngr) {
		// The byte line factory makes readRow return ImageLineByte, which the cast below relies
		// on.
		pngr.setLineSetFactory(ImageLineSetDefault.getFactoryByte());
		byte[] bytes = matrix.getArray();
		int[][] palette = null;
		if(pngr.imgInfo.indexed) { // indexed
			PngChunkPLTE plte = pngr.getMetadata().getPLTE();
			PngChunkTRNS trns = pngr.getMetadata().getTRNS();
			palette = new int[plte.getNentries()][4];
			for(int i = 0; i < palette.length; i++) {
				plte.getEntryRgb(i, palette[i], 1);
				// tRNS may list alpha for fewer entries than the palette has; the remaining
				// entries are opaque.
				if(trns != null && i < trns.getPalletteAlpha().length) {
					palette[i][0] = trns.getPalletteAlpha()[i];
				} else {
					palette[i][0] = 255;
				}
			}
		}

		int width = matrix.getWidth();
		for(int y = 0; y < matrix.getHeight(); y++) {
			IImageLine line = pngr.readRow(y);
			byte[] scanline = ((ImageLineByte) line).getScanline();
			int i = y*width*4;
			for(int x = 0; x < width; x++, i+=4) {
				// Out-of-range indices are clamped to the last entry, e.g. index 20 with a
				// 16-entry palette uses entry 15.
				int colorIdx = Math.min(scanline[x] & 0xFF, palette.length - 1);
				bytes[i+3] = (byte) palette[colorIdx][0];
				bytes[i] = (byte) palette[colorIdx][1];
				bytes[i+1] = (byte) palette[colorIdx][2];
				bytes[i+2] = (byte) palette[colorIdx][3];
			}
		}
	}

	/**
	 * Keeps the reader's default line factory, whose rows are cast to ImageLineInt, and keeps the
	 * high byte of each 16-bit sample.
	 */
	private void read16Bit(PixelMatrix matrix, PngReader pngr) {
		byte[] bytes = matrix.getArray();
		int width = matrix.getWidth();
		for(int y = 0; y < matrix.getHeight(); y++) {
			IImageLine line = pngr.readRow(y);
			int[] scanline = ((ImageLineInt) line).getScanline();
			int i = y*width*4;
			int ch = pngr.imgInfo.channels;
			for(int x = 0; x < width; x++, i += 4) {
				// With 3 channels the interleaved samples start at x*3 and alpha is set to opaque;
				// with 4 the fourth sample supplies alpha.
				if(ch >= 3) {
					int o = x*ch;
					bytes[i] = (byte) ((scanline[o] >> 8) & 0xFF);
					bytes[i+1] = (byte) ((scanline[o+1] >> 8) & 0xFF);
					bytes[i+2] = (byte) ((scanline[o+2] >> 8) & 0xFF);
					bytes[i+3] = (byte) (ch == 4 ? (scanline[o+3] >> 8) & 0xFF : 0xFF);
					continue;
				}
				bytes[i+3] = (byte) ((scanline[x] >> 8) & 0xFF);
				bytes[i] = (byte) (scanline[x] & 0xFF);
				bytes[i+1] = (byte) ((scanline[x] >> 8) & 0xFF);
				bytes[i+2] = (byte) (scanline[x] & 0xFF);
			}
		}
	}
	
	/**
	 * Without an alpha channel, the grey value fills all four bytes, alpha included, so a grey of
	 * 0 becomes fully transparent.
	 */
	private void readGreyscale(PixelMatrix matrix, PngReader pngr) {
		pngr.setLineSetFactory(ImageLineSetDefault.getFactoryByte());
		byte[] bytes = matrix.getArray();
		int width = matrix.getWidth();
		for(int y = 0; y < matrix.getHeight(); y++) {
			IImageLine line = pngr.readRow(y);
			byte[] scanline = ((ImageLineByte) line).getScanline();
			int i = y*width*4;
			int ch = pngr.imgInfo.channels;
			for(int x = 0; x < width; x++, i += 4) {
				// For grey with alpha (ch = 2), pixel x = 3 reads grey from index 6 and alpha from
				// index 7.
				bytes[i] = scanline[x*ch];
				bytes[i+1] = scanline[x*ch];
				bytes[i+2] = scanline[x*ch];
				bytes[i+3] = scanline[x*ch + ch - 1];
			}
		}		
	}
	
	private void read34Channel(PixelMatrix matrix, PngReader pngr) {
		pngr.setLineSetFactory(ImageLineSetDefault.getFactoryByte());
		byte[] bytes = matrix.getArray();
		int width = matrix.getWidth();
		for(int y = 0; y < matrix.getHeight(); y++) {
			IImageLine line = pngr.readRow(y);
			byte[] scanline = ((ImageLineByte) line).getScanline();
			int i = y*width*4;
			// A scanline of width*3 bytes is RGB and gets opaque alpha; any other length is taken
			// as RGBA, already in the matrix layout, and copied whole.
			if(scanline.length == width * 3) {
				for(int x = 0; x < width; x++) {
					int offset = x*3;
					bytes[i+3] = (byte) 0xFF;
					bytes[i] = scanline[offset];
					bytes[i+1] = scanline[offset+1];
					bytes[i+2] = scanline[offset+2];
					i += 4;
				}				
			} else {
				System.arraycopy(scanline, 0, bytes, i, width*4);				
			}
		}

		
	}

	/**
	 * Fills matrix and channels from cachedBytes; when it returns early, matrix stays null.
	 */
	private void initializeMatrix() {
		if(cachedBytes == null) {
			return;
		}
		// Data that does not begin with the first four bytes of the PNG signature is decoded by
		// the ImageProvider.
		if(cachedBytes[0] != -119 || cachedBytes[1] != 80 || cachedBytes[2] != 78 || cachedBytes[3] != 71) {
			DrawableImage img = this.imageProvider.getDrawable(cachedBytes);
			matrix = img.getMatrix();
			channels = 3;
			return;
		}
		PngReader pngr = new PngReader(new ByteArrayInputStream(cachedBytes));
		int width = pngr.imgInfo.cols;
		int height = pngr.imgInfo.rows;

		// Images wider or taller than 1024 are not decoded, so updateMatrixIfNecessary falls back
		// to a blank tile.
		if(width > 1024 || height > 1024) return;
		matrix = new PixelMatrix(width, height);

		// Indexed is tested first because a palette image carries one index per pixel, whatever
		// its bit depth.
		if(pngr.imgInfo.indexed) {
			readPalette(matrix, pngr);
		} else if(pngr.imgInfo.bitDepth == 16) {
			read16Bit(matrix, pngr);
		} else if(pngr.imgInfo.greyscale) { // greyscale
			readGreyscale(matrix, pngr);
		} else { // 3 or 4 channel
			read34Channel(matrix, pngr);
		}
		pngr.close();		
		channels = 4;
	}

	/**
	 * Called before every access to matrix, so each getter and pixel operation sees decoded
	 * pixels; with no usable bytes the result is a blank 256x256 tile.
	 */
	private void updateMatrixIfNecessary() {
		if(matrix == null) {
			if(cachedBytes != null) {
				initializeMatrix();
			}
			if(matrix == null) {
				matrix = new PixelMatrix(256, 256);
			}			
		}
	}
	
	public int getWidth() {
		this.updateMatrixIfNecessary();
		return matrix.getWidth();
	}
	
	public int getHeight() {
		this.updateMatrixIfNecessary();
		return matrix.getHeight();
	}
	
	/**
	 * Decoding first matters because the decode itself sets channels.
	 */
	public int getChannels() {
		this.updateMatrixIfNecessary();
		return channels;
	}
	
	/**
	 * A value set before the lazy decode is replaced by 3 or 4 when decoding succeeds.
	 */
	public void setChannels(int channels) {
		this.channels = channels;
	}
	
	public PixelMatrix getMatrix() {
		this.updateMatrixIfNecessary();
		return matrix;
	}
	
	/**
	 * Call after changing the array returned by getMatrix, so that write re-encodes instead of
	 * returning stale bytes.
	 */
	public void notifyPixelMatrixUpdated() {
		this.cachedBytes = null;
	}
	
	public void draw(TileImage src, float opacity) {
		this.draw(src, opacity, 0, 0);
	}
	
	/**
	 * Source-over compositing of src at offset (dx, dy); the source must lie wholly inside this
	 * image, because rows are not clipped.
	 */
	public void draw(TileImage src, float opacity, int dx, int dy) {
		PixelMatrix srcMatrix = src.getMatrix();
		int width = srcMatrix.getWidth();
		int height = srcMatrix.getHeight();
		int dstWidth = this.getWidth();
		
		byte[] srcBytes = srcMatrix.getArray();
		byte[] dstBytes = this.getMatrix().getArray();
		
		// The direct copy below applies only at full layer opacity; any other opacity takes the
		// blending path.
		boolean opaque = (Math.abs(1 - opacity) < 0.0001) ? true : false;

		for(int y = 0; y < height; y++) {
			int srcOffset = y*width*4;
			int dstOffset = ((dy+y)*dstWidth + dx)*4;
			for(int x = 0; x < width; x++) {
				// Fully transparent source pixels leave the destination unchanged.
				if((srcBytes[srcOffset+3] & 0xFF) != 0) {
					if(opaque && (srcBytes[srcOffset+3] & 0xFF) == 0xFF) {
						dstBytes[dstOffset] = srcBytes[srcOffset];
						dstBytes[dstOffset+1] = srcBytes[srcOffset+1];
						dstBytes[dstOffset+2] = srcBytes[srcOffset+2];
						dstBytes[dstOffset+3] = srcBytes[srcOffset+3];						
					} else {
						int sr = srcBytes[srcOffset] & 0xFF;
						int sg = srcBytes[srcOffset+1] & 0xFF;
						int sb = srcBytes[srcOffset+2] & 0xFF;
						int sa = srcBytes[srcOffset+3] & 0xFF;
						int dr = dstBytes[dstOffset] & 0xFF;
						int dg = dstBytes[dstOffset+1] & 0xFF;
						int db = dstBytes[dstOffset+2] & 0xFF;
						int da = dstBytes[dstOffset+3] & 0xFF;
						
						// Non-premultiplied over: with sa = 128, opacity 1, da = 255 and sr = 200,
						// dr = 100, outA = 1, smultiplier is about 0.502, dmultiplier about 0.498,
						// and the red channel becomes 150.
						float srcOpacity = sa * opacity / 255.0f;
						float dstOpacity = (float) da / 255.0f;
						float outA = srcOpacity + dstOpacity - srcOpacity*dstOpacity;
						float dmultiplier = (1-srcOpacity)*dstOpacity / outA;
						float smultiplier = srcOpacity / outA;
						
						// outA is 0 only when opacity is 0 and the destination is transparent; the
						// multipliers are then NaN, so the colour is forced to 0.
						dstBytes[dstOffset] = (byte) (outA == 0 ? 0 : (int) (sr*smultiplier + dr*dmultiplier));
						dstBytes[dstOffset+1] = (byte) (outA == 0 ? 0 : (int) (sg*smultiplier + dg*dmultiplier));
						dstBytes[dstOffset+2] = (byte) (outA == 0 ? 0 : (int) (sb*smultiplier + db*dmultiplier));
						dstBytes[dstOffset+3] = (byte) (int) (outA * 255);
						
					}
				}
				srcOffset += 4;
				dstOffset += 4;
			}					
		}
		this.notifyPixelMatrixUpdated();
	}
	
	/**
	 * Scales only the alpha bytes, e.g. alpha 200 at opacity 0.5 becomes 100.
	 */
	public void translucify(float opacity) {
		byte[] bytes = this.getMatrix().getArray();
		for(int i=3; i < bytes.length; i+=4) {
			bytes[i] = (byte) (int) ((bytes[i]&0xFF) * opacity);
		}		
		this.notifyPixelMatrixUpdated();
	}
	
	/**
	 * Copies whole source rows into place, alpha included, with no blending; the source must fit
	 * inside this image at (dx, dy).
	 */
	public void writeOver(TileImage src, int dx, int dy) {
		PixelMatrix srcMatrix = src.getMatrix();
	
		byte[] srcBytes = srcMatrix.getArray();
		byte[] dstBytes = this.getMatrix().getArray();
		
		int srcWidth = srcMatrix.getWidth();
		int srcHeight = srcMatrix.getHeight();
		int dstWidth = this.getMatrix().getWidth();
		for(int srcY = 0; srcY < srcHeight; srcY++) {
			System.arraycopy(srcBytes, srcY*srcWidth*4, dstBytes, ((dy+srcY)*dstWidth + dx)*4, srcWidth*4);
		}		
		this.notifyPixelMatrixUpdated();
	}
	
	public void overwriteBlackPixels(TileImage src) {
		this.overwriteBlackPixels(src, 32);
	}
	
	/**
	 * Iterates over the source size, so the source must not be larger than this image.
	 */
	public void overwriteBlackPixels(TileImage src, int blackThreshold) {
		PixelMatrix srcMatrix = src.getMatrix();
		PixelMatrix dstMatrix = this.getMatrix();
		int[] argb = new int[4];
		
		for(int x = 0; x < srcMatrix.getWidth(); x++) {
			for(int y = 0; y < srcMatrix.getHeight(); y++) {
				srcMatrix.getPixel(x, y, argb);
				// A pixel is copied when any of entries 1 to 3 reaches the threshold (e.g. 10, 40,
				// 5 with threshold 32 passes on 40) and entry 0 is nonzero, or always when this
				// image has 3 channels.
				if((argb[1] >= blackThreshold || argb[2] >= blackThreshold || argb[3] >= blackThreshold) && (argb[0] != 0 || channels == 3)) {
					dstMatrix.setPixel(x, y, argb);
				}
			}
		}
		this.notifyPixelMatrixUpdated();
	}
	
	/**
	 * Doubles a 256x256 tile by copying each pixel into a 2x2 block; indexing assumes a source
	 * width of 256.
	 */
	public TileImage toHiDPI() {
		this.updateMatrixIfNecessary();
		// A tile that is already 512 wide is returned as the same instance, not a copy.
		if(this.matrix.getWidth() == 512) return this;
		byte[] srcBytes = this.getMatrix().getArray();
		PixelMatrix dstMatrix = new PixelMatrix(512, 512);
		for(int x=0; x < 256; x++) {
			for(int y=0; y < 256; y++) {
				int si = (y*256+x)*4;
				int r = srcBytes[si] & 0xFF;
				int g = srcBytes[si+1] & 0xFF;
				int b = srcBytes[si+2] & 0xFF;
				int a = srcBytes[si+3] & 0xFF;
				dstMatrix.setPixel(2*x, 2*y, a, r, g, b);
				dstMatrix.setPixel(2*x+1, 2*y, a, r, g, b);
				dstMatrix.setPixel(2*x, 2*y+1, a, r, g, b);
				dstMatrix.setPixel(2*x+1, 2*y+1, a, r, g, b);
			}
		}
		return new TileImage(imageProvider, dstMatrix);
	}
	
	/**
	 * Halves a 512x512 tile by averaging each 2x2 block per channel.
	 */
	public TileImage toLoDPI() {
		this.updateMatrixIfNecessary();
		if(this.matrix.getWidth() == 256) return this;
		PixelMatrix dstMatrix = new PixelMatrix(256, 256);
		byte[] srcBytes = this.getMatrix().getArray();
		
		for(int x=0; x < 256; x++) {
			for(int y=0; y < 256; y++) {
				int si1 = (2*y*512+2*x)*4;
				int si2 = (2*y*512+2*x+1)*4;
				int si3 = ((2*y+1)*512+2*x)*4;
				int si4 = ((2*y+1)*512+2*x+1)*4;
				
				// Integer division truncates, e.g. 10, 11, 12, 13 average to 11.
				int r = ((srcBytes[si1] & 0xFF) + (srcBytes[si2] & 0xFF) + (srcBytes[si3] & 0xFF) + (srcBytes[si4] & 0xFF)) / 4;
				int g = ((srcBytes[si1+1] & 0xFF) + (srcBytes[si2+1] & 0xFF) + (srcBytes[si3+1] & 0xFF) + (srcBytes[si4+1] & 0xFF)) / 4;
				int b = ((srcBytes[si1+2] & 0xFF) + (srcBytes[si2+2] & 0xFF) + (srcBytes[si3+2] & 0xFF) + (srcBytes[si4+2] & 0xFF)) / 4;
				int a = ((srcBytes[si1+3] & 0xFF) + (srcBytes[si2+3] & 0xFF) + (srcBytes[si3+3] & 0xFF) + (srcBytes[si4+3] & 0xFF)) / 4;
				dstMatrix.setPixel(x, y, a, r, g, b);
			}
		}
		return new TileImage(imageProvider, dstMatrix);
	}
	
	/**
	 * Each int keeps only its low 8 bits through the byte casts.
	 */
	public void clear(int a, int r, int g, int b) {
		this.updateMatrixIfNecessary();
		byte[] bytes = matrix.getArray();
		for(int i=0; i < bytes.length; i+=4) {
			bytes[i] = (byte) r;
			bytes[i+1] = (byte) g;
			bytes[i+2] = (byte) b;
			bytes[i+3] = (byte) a;
		}
		this.notifyPixelMatrixUpdated();
	}
	
	public byte[] write() {
		return write(true);
	}
	
	/**
	 * Returns cachedBytes while it is set; otherwise encodes the matrix and caches the result
	 * until the next pixel change.
	 */
	public byte[] write(boolean bitmap) {
		if(cachedBytes == null) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// Greyscale output takes the red byte of each pixel as the grey value.
			if(channels == 1) {
				ImageInfo info = new ImageInfo(matrix.getWidth(), matrix.getHeight(), 8, false, true, false);
				PngWriter writer = new PngWriter(os, info);
				writer.setCompLevel(RuntimeProperties.isApp() ? 0 : 2);
				int width = matrix.getWidth();
				byte[] rgba = matrix.getArray();
				for(int row = 0; row < info.rows; row++) {
					byte[] bytes = new byte[width];
					for(int x=0; x < width; x++) {
						bytes[x] = rgba[row*width*4+x*4];
					}
					writer.writeRow(new ImageLineByte(info, bytes));					
				}
				
				writer.end();				
			} else if(!RuntimeProperties.isApp() && bitmap) {
				ImageInfo info = new ImageInfo(matrix.getWidth(), matrix.getHeight(), 8, false, false, true);
				PngWriter writer = new PngWriter(os, info);
				writer.setCompLevel(2);
				int[] array = this.getMatrix().getARGBPackedIntArray();
				QuantJ2SE quant = new QuantJ2SE(array, matrix.getWidth(), matrix.getHeight());
				int[] converted = quant.convert(256, true);
				PngChunkPLTE palette = writer.getMetadata().createPLTEChunk();
				Color[] model = quant.getColorModel();
				int size = model.length;
				palette.setNentries(size);
				for(int i=0; i < size; i++) {
					palette.setEntry(i, model[i].getRed(), model[i].getGreen(), model[i].getBlue());
				}
				PngChunkTRNS transparent = new PngChunkTRNS(info);
				int[] alpha = new int[size];
				for(int i=0; i < size; i++) {
					alpha[i] = model[i].getAlpha();
				}
				transparent.setPalletteAlpha(alpha);
				writer.getChunksList().queue(transparent);
				int width = matrix.getWidth();
				for(int row = 0; row < info.rows; row++) {
					int[] px = new int[width];
					System.arraycopy(converted, row*width, px, 0, width);
					writer.writeRow(new ImageLineInt(info, px));
				}
				writer.end();
			} else {
				// Default: 8-bit RGBA rows copied straight from the matrix, with compression level
				// 0 in the app and 2 otherwise.
				ImageInfo info = new ImageInfo(matrix.getWidth(), matrix.getHeight(), 8, true, false, false);
				PngWriter writer = new PngWriter(os, info);
				writer.setCompLevel(RuntimeProperties.isApp() ? 0 : 2);
				int width = matrix.getWidth();
				byte[] rgba = matrix.getArray();
				byte[] bytes = new byte[width*4];
				for(int row = 0; row < info.rows; row++) {
					System.arraycopy(rgba, row*width*4, bytes, 0, width*4);
					writer.writeRow(new ImageLineByte(info, bytes));					
				}
				
				writer.end();
			}
			cachedBytes = os.toByteArray();
		}
		return cachedBytes;
	}
}
