/*
 * Mutable raster image: its size, whole-image pixel get and set through PixelMatrix, clearing,
 * line drawing, compositing another image with alpha, scale and rotation, and encoding to bytes in
 * a named format.
 */
package org.welvavio.compatibility;

public interface DrawableImage {
    int getWidth();
    int getHeight();
    PixelMatrix getMatrix();
    void setMatrix(PixelMatrix matrix);
    void clear(int[] finalColor);

    void drawLine(int x1, int y1, int x2, int y2, float radius, int[] finalColor);

    void draw(DrawableImage im, boolean useCache, float alpha, float scale, float rotation, int x, int y);
    void draw(DrawableImage im, float scale, int x, int y);
    byte[] write(String format);
    void dispose();
}
