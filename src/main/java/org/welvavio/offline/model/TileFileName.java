/*
 * Parses and rebuilds tile archive file names of the form
 * layer[-variant]-lat-lng-quadrant.mbtiles, with "geoimage-variant.mbtiles" as a special case.
 * getName reverses parse.
 */
package org.welvavio.offline.model;

public class TileFileName {

    public final String layer;
    public final String variant;
    public final String squareLat, squareLng, quadrant;

    private TileFileName(String layer, String variant, String squareLat, String squareLng, String quadrant) {
        this.layer = layer;
        this.variant = variant;
        this.squareLat = squareLat;
        this.squareLng = squareLng;
        this.quadrant = quadrant;
    }

    /**
     * The folder is the layer up to its first "-" or "_"; layer "roads_v2" gives
     * "roads/roads_v2-…".
     */
    public String getS3Path() {
        return String.format("%s/%s", layer.split("-")[0].split("_")[0], getName());
    }

    public String getName() {
        return "geoimage".equals(layer) ? String.format("geoimage-%s.mbtiles", variant) : String.format("%s-%s-%s-%s.mbtiles", variant == null ? layer : layer + "-" + variant, squareLat, squareLng, quadrant);
    }

    /**
     * Drops the extension after the last dot and splits on "-". The last three parts are the
     * coordinates and quadrant. A variant is read only when there are five parts:
     * "roads-hi-40-70-2.mbtiles" has variant "hi", while "roads-40-70-2.mbtiles" has a null
     * variant.
     */
    public static TileFileName parse(String filename) {
        String[] parts = filename.substring(0, filename.lastIndexOf(".")).split("-");
        if("geoimage".equals(parts[0])) {
            return new TileFileName(parts[0], parts[1], null, null, null);
        }
        int idx = parts.length - 3;
        return new TileFileName(parts[0], idx == 2 ? parts[1] : null, parts[idx], parts[idx+1], parts[idx+2]);
    }

}
