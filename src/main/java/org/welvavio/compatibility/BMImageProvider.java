/*
 * Creates Bitmap-backed DrawableImages from a size, a stream, encoded bytes or SVG markup, and
 * moves pixels between DrawableImage and TileImage through PixelMatrix. Sizes and byte arrays are
 * wrapped without decoding, while streams and SVG are turned into a bitmap at once.
 */
package org.welvavio.compatibility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.caverock.androidsvg.PreserveAspectRatio;
import com.caverock.androidsvg.RenderOptions;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.InputStream;

import org.welvavio.common.imaging.TileImage;

public class BMImageProvider implements ImageProvider {
    @Override
    public TileImage getTile(int mapType) {
        return new TileImage(this, mapType);
    }

    @Override
    public TileImage getTile(PixelMatrix input) {
        return new TileImage(this, input);
    }

    @Override
    public TileImage getTile(byte[] bytes) {
        // Null bytes give null rather than an empty tile.
        if(bytes == null) return null;
        return new TileImage(this, bytes);
    }

    @Override
    public DrawableImage getDrawable(int width, int height) {
        return new BMImage(width, height);
    }

    @Override
    public DrawableImage getDrawable(InputStream source) {
        if(source == null) return null;

        // Decoded immediately, because a stream cannot be read again later; mutable ARGB_8888 so
        // that the result can be drawn on.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;

        Bitmap decoded = BitmapFactory.decodeStream(source, null, options);

        return new BMImage(decoded);
    }

    @Override
    public DrawableImage getDrawable(byte[] bytes) {
        return (bytes == null ? null : new BMImage(bytes));
    }

    @Override
    public DrawableImage fromSVG(String svg, int width, int height) {
        SVG svgImage;
        try {
            svgImage = SVG.getFromString(svg);
        } catch (SVGParseException e) {
            e.printStackTrace();
            // A parse failure is printed and reported as null.
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        RenderOptions ropts = RenderOptions.create();

        // The viewBox is read from the document's own size before that size is overwritten below;
        // STRETCH then fills width x height exactly, distorting the drawing when the aspect ratios
        // differ.
        ropts.viewBox(0, 0, svgImage.getDocumentWidth(), svgImage.getDocumentHeight());
        ropts.preserveAspectRatio(PreserveAspectRatio.STRETCH);

        svgImage.setDocumentWidth(width);
        svgImage.setDocumentHeight(height);
        svgImage.renderToCanvas(canvas, ropts);

        return new BMImage(bitmap);
    }

    @Override
    public TileImage getTile(DrawableImage image) {
        return new TileImage(this, image.getMatrix());
    }

    @Override
    public DrawableImage getDrawable(TileImage image) {
        // A blank image of the tile's size is made first, and setMatrix fills it, so the tile's
        // matrix must hold width times height pixels.
        DrawableImage returnImage = this.getDrawable(image.getWidth(), image.getHeight());

        returnImage.setMatrix(image.getMatrix());

        return returnImage;
    }
}
