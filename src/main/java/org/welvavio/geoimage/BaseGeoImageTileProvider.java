/*
 * Masks the pixels of a map tile that fall outside an image's boundary polygon. The boundary
 * arrives as GeoJSON and is projected to Web Mercator meters. The tile's four corners are tested
 * first, and only when a corner lies outside is each pixel checked and overwritten in the tile's
 * pixel matrix.
 */
package org.welvavio.geoimage;

import org.welvavio.base.geometry.WebMercator;
import org.welvavio.base.model.Way;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.imaging.TileImage;
import org.welvavio.compatibility.PixelMatrix;

public class BaseGeoImageTileProvider {

	/* Even-odd ray casting point-in-polygon test */
	private boolean contains(double[][] coordinates, double[] point) {
		int j=coordinates.length-1;
		boolean oddNodes = false;
		for (int i=0; i<coordinates.length; i++) {
			// An edge counts only when it straddles the point's x and the point lies below the
			// edge at that x; an odd count means the point is inside.
			if (((coordinates[i][0] > point[0]) != (coordinates[j][0] > point[0]))
					&& (point[1] < ((coordinates[j][1]-coordinates[i][1]) * (point[0]-coordinates[i][0])
							/  (coordinates[j][0]-coordinates[i][0])
							+  coordinates[i][1]))
				) {
				oddNodes = !oddNodes;
      }
      j = i;
    }

    return oddNodes;
  }


  protected TileImage crop(TileImage image, String neatline, int z, int x, int y) {
    Way way = new Way();
    way.fromGeoJSON(RuntimeProperties.getJSONProvider().getJSONObject(neatline));
    double[][] coordinates = way.getLatLngCoordinates();
    double[][] projectedCoordinates = new double[coordinates.length][2];
    for (int i=0; i<coordinates.length; i++) {
      projectedCoordinates[i] = WebMercator.LatLngToMeters(coordinates[i][0], coordinates[i][1]);
    }
    
    double[] mercatorBbox = WebMercator.TileBounds(x, WebMercator.GoogleY(y, z), z);
    // When all four corners are inside the polygon, the tile is returned untouched and the
    // per-pixel pass is skipped.
    if(!contains(projectedCoordinates, new double[]{mercatorBbox[0], mercatorBbox[1]})
    		|| !contains(projectedCoordinates, new double[]{mercatorBbox[0], mercatorBbox[3]})
    		|| !contains(projectedCoordinates, new double[]{mercatorBbox[2], mercatorBbox[1]})
    		|| !contains(projectedCoordinates, new double[]{mercatorBbox[2], mercatorBbox[3]})) {
    	PixelMatrix matrix = null;
        for (int ii=0; ii<image.getWidth(); ii++) {
        	for (int jj=0; jj<image.getHeight(); jj++) {
        		// Tile rows count from the top, so the global pixel row is flipped against the
        		// world height 2^z*256; at z=1, y=0, jj=0 this gives 512.
        		double[] meters = WebMercator.PixelsToMeters((x*256)+ii, (Math.pow(2.0,z)*256.0) - ((y*256)+jj), z);
        		if (!contains(projectedCoordinates, meters)) {
        			// The matrix is fetched only once a pixel has to change, and a non-null matrix
        			// is what triggers the update notice below.
        			if(matrix == null) {
        				matrix = image.getMatrix();
        			}
        			matrix.setPixel(ii, jj, 0, 255, 255, 255);;
        		}
        	}
        }
        if(matrix != null) {
        	image.notifyPixelMatrixUpdated();
        }
    }

    return image;
  }

}
