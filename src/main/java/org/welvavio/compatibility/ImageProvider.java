/*
 * Factory for tiles (TileImage) built from a map type, pixels or bytes, and for drawable images
 * built from a size, a stream, bytes or SVG at a given size, plus conversions between the two
 * kinds.
 */
package org.welvavio.compatibility;

import java.io.InputStream;

import org.welvavio.common.imaging.TileImage;

public interface ImageProvider {
    public TileImage getTile(int mapType);

    public TileImage getTile(PixelMatrix matrix);

    public TileImage getTile(byte[] bytes);

    public DrawableImage getDrawable(int width, int height);

    public DrawableImage getDrawable(InputStream stream);
    public DrawableImage getDrawable(byte[] bytes);
    public DrawableImage fromSVG(String svg, int width, int height);
    TileImage getTile(DrawableImage canvasImage);
    DrawableImage getDrawable(TileImage image);
}
