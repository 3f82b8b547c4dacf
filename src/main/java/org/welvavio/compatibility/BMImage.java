/*
 * Wraps an Android Bitmap as a DrawableImage that starts from encoded bytes, a blank size or an
 * existing bitmap, and builds a mutable ARGB_8888 bitmap only when pixels are read or drawn. Each
 * mutating method goes through prepForDraw first, which builds the bitmap and drops the encoded
 * bytes so that write cannot hand back data that no longer matches the pixels. Drawing reuses one
 * Canvas, created on first use. Encoding returns the original bytes unchanged when their signature
 * already matches the requested format.
 */
package org.welvavio.compatibility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BMImage implements DrawableImage {

    /**
     * Encoded image data from the constructor, kept until the first mutation so write can return
     * it as is, and decoded on demand.
     */
    private byte[] cachedBytes;
    /**
     * Width and height of a blank image whose bitmap has not been allocated yet; cleared once the
     * bitmap exists, which is how getWidth and getHeight know to ask the bitmap instead.
     */
    private int[] cachedParams;
    protected Bitmap original;
    /**
     * Bound to original on the first drawLine or draw, then reused.
     */
    protected Canvas canvas;

    /*
     * The underlying bitmap is created lazily, from the cached bytes or the cached size,
     * the first time it is needed.
     */
    BMImage(int width, int height) {
        this.cachedParams = new int[]{width, height};
    }

    public BMImage(byte[] data) {
        this.cachedBytes = data;
    }

    public BMImage(Bitmap original) {
        this.original = original;
    }

    /*
     * What we need to do before proceeding with any mutation or drawing
     */
    private void prepForDraw() {
        this.updateOriginalIfNecessary();
        // The pixels are about to diverge from the encoded bytes, so keeping them would let write
        // return the pre-mutation image.
        this.cachedBytes = null;
    }

    /**
     * Mutable ARGB_8888 so that setPixels and a Canvas can write into the result; BitmapFactory
     * leaves original null when the bytes cannot be decoded.
     */
    private void initializeOriginalFromBytes(byte[] bytes) {
        if(bytes == null) return;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;
        this.original = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    private void updateOriginalIfNecessary() {
        // Sources are tried in order: an existing bitmap is kept, else the cached bytes are
        // decoded, else a blank bitmap of the cached size is allocated.
        if(this.original == null) {
            if(this.cachedBytes != null) {
                this.initializeOriginalFromBytes(this.cachedBytes);

                if(this.original == null) {
                    // Undecodable bytes fall back to a 1x1 bitmap so that later calls still have a
                    // bitmap to work on.
                    this.original = Bitmap.createBitmap(1,1,Bitmap.Config.ARGB_8888);
                }
            } else {
                this.original = Bitmap.createBitmap(this.cachedParams[0], this.cachedParams[1], Bitmap.Config.ARGB_8888);
                this.original.setHasAlpha(true);
                // Clearing the size is what switches getWidth and getHeight over to the bitmap.
                this.cachedParams = null;
            }
        }
    }

    @Override
    public int getWidth() {

        // Answers from the pending size without allocating; an image built from bytes has no size
        // until they are decoded here.
        if(this.cachedParams != null) return this.cachedParams[0];

        this.updateOriginalIfNecessary();

        return this.original.getWidth();
    }

    @Override
    public int getHeight() {
        if(this.cachedParams != null) return this.cachedParams[1];

        this.updateOriginalIfNecessary();

        return this.original.getHeight();
    }

    @Override
    public PixelMatrix getMatrix() {
        this.updateOriginalIfNecessary();

        // Pixels are read row-major with a stride equal to the width, so pixel (x, y) sits at y *
        // width + x; in a 4x3 image, pixel (1, 2) is at index 9.
        int[] argb = new int[this.original.getWidth() * this.original.getHeight()];

        this.original.getPixels(argb, 0, this.original.getWidth(), 0, 0, this.original.getWidth(), this.original.getHeight());

        return new PixelMatrix(argb, this.original.getWidth(), this.original.getHeight());
    }

    @Override
    public void setMatrix(PixelMatrix matrix) {
        this.prepForDraw();

        // The packed array is read with the same row-major layout getMatrix produces and must hold
        // at least this image's width times height entries.
        int[] argb = matrix.getARGBPackedIntArray();

        this.original.setPixels(argb, 0, this.original.getWidth(), 0, 0, this.original.getWidth(), this.original.getHeight());
    }

    @Override
    public void clear(int[] color) {
        this.prepForDraw();

        // Colour arrays are ordered alpha, red, green, blue, each 0-255; eraseColor overwrites
        // every pixel, alpha included, rather than blending.
        this.original.eraseColor(Color.argb(color[0], color[1], color[2], color[3]));
    }

    @Override
    public void drawLine(int x1, int y1, int x2, int y2, float width, int[] color) {
        this.prepForDraw();

        if(this.canvas == null) this.canvas = new Canvas(this.original);

        Paint paint = new Paint();
        paint.setStrokeWidth(width);
        paint.setColor(Color.argb(color[0], color[1], color[2], color[3]));

        this.canvas.drawLine(x1, y1, x2, y2, paint);
    }

    @Override
    public void draw(DrawableImage im, boolean useCache, float alpha, float scale, float rotation, int x, int y) {
        // The source must be a BMImage, since it is cast below to reach its bitmap; any other
        // DrawableImage throws ClassCastException.
        this.prepForDraw();

        // calculate the size of the bounding box that will be drawn
        float dw = (float) (Math.abs(Math.cos(rotation)) * im.getWidth() + Math.abs(Math.sin(rotation)) * im.getHeight());
        // For a w x h image at angle r in radians, the box is |cos r|w + |sin r|h wide and |cos
        // r|h + |sin r|w high; 100x50 at pi/2 gives about 50 wide by 100 high.
        float dh = (float) (Math.abs(Math.cos(rotation)) * im.getHeight() + Math.abs(Math.sin(rotation)) * im.getWidth());

        // Set the paint with desired alpha
        Paint paint = new Paint();
        // Alpha is a 0-1 fraction scaled to 0-255 and truncated, so 0.5 becomes 127.
        paint.setAlpha((int) (255.0f * alpha));

        // Get the actual bitmap underlying the DrawableImage
        ((BMImage) im).updateOriginalIfNecessary();

        // Lazily create the canvas over this bitmap
        if(this.canvas == null) this.canvas = new Canvas(this.original);

        // Each pre call is applied to a point before the ones written above it: the image centre
        // moves to the origin, is rotated (radians turned into degrees), moves to the box centre,
        // is scaled, then is offset by (x, y), so the scaled box's top-left corner lands at (x,
        // y).
        Matrix matrix = new Matrix();

        // Translate to (x, y)
        matrix.preTranslate((float) x, (float) y);

        // Scale to scale factor
        matrix.preScale(scale, scale);

        // Translate to the center of the bounding box
        matrix.preTranslate(dw/ 2f, dh / 2f);

        // Rotate to rotation
        matrix.preRotate((float) (180f * rotation / Math.PI));

        // Translate to the top left corner
        matrix.preTranslate(im.getWidth() / -2f, im.getHeight() / -2f);

        // Draw original with translated canvas matrix
        this.canvas.drawBitmap(((BMImage) im).getOriginal(), matrix, paint);
    }

    @Override
    public void draw(DrawableImage im, float scale, int x, int y) {
        this.draw(im, false, 1, scale, 0, x, y);
    }

    /**
     * Only "jpg" selects JPEG; any other string, null included, gives PNG, for which the quality
     * of 90 has no effect.
     */
    private void write(OutputStream stream, String format) throws IOException {

        this.updateOriginalIfNecessary();

        Bitmap.CompressFormat encodingFormat;

        if("jpg".equals(format)) {
            encodingFormat = Bitmap.CompressFormat.JPEG;
        } else {
            encodingFormat = Bitmap.CompressFormat.PNG;
        }

        this.original.compress(encodingFormat, 90, stream);
    }

    @Override
    public byte[] write(String format) {
        // return the cached bytes directly if they are already in the requested format
        if(this.cachedBytes != null) {

            // The cached array itself is returned, not a copy, and only when its signature matches
            // the format; otherwise the bitmap is re-encoded.
            if("png".equals(format)) {
                byte[] cb = this.cachedBytes;
                // look for leading bytes of png header
                if(cb[0] == (byte) 0x89 && cb[1] == (byte) 0x50 && cb[2] == (byte) 0x4E && cb[3] == (byte) 0x47) {
                    return this.cachedBytes;
                }
            }

            // Checking both ends means JPEG data without its end marker is re-encoded rather than
            // passed through.
            if("jpg".equals(format)) {
                byte[] cb = this.cachedBytes;
                // look for jpg start and end markers
                if(cb[0] == (byte) 0xFF && cb[1] == (byte) 0xD8 && cb[cb.length-2] == (byte) 0xFF && cb[cb.length-1] == (byte) 0xD9) {
                    return this.cachedBytes;
                }
            }
        }
        ByteArrayOutputStream newStream = new ByteArrayOutputStream();

        // An encoding failure is printed, and whatever was written so far, possibly nothing, is
        // returned instead of being thrown.
        try {
            this.write(newStream, format);
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return newStream.toByteArray();
    }

    @Override
    public void dispose() {
    }

    /**
     * Forces the bitmap to exist and returns the live instance; draw uses this to read another
     * BMImage's pixels.
     */
    public Bitmap getOriginal() {
        this.updateOriginalIfNecessary();
        return this.original;
    }
}
