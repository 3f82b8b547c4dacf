/*
 * Persists a track, line or polygon as rows of lat, lng, elevation, time and an incremental
 * timestamp, and converts it to and from GeoJSON, where positions are written lng first. Incoming
 * GeoJSON either replaces the points or, when both sides carry times, is merged by time so a local
 * track can be extended by a partial update. toGeoJSON(timestamp) is the matching writer: it sends
 * points from the first one stamped at or after the given value, together with the full size. A
 * lazily built bounding box, cleared whenever coordinates are replaced or appended, backs the min,
 * max and center getters and labelPoint.
 */
package org.welvavio.base.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Lob;
import javax.persistence.Transient;

import org.welvavio.base.geometry.Geometry;
import org.welvavio.base.gpx.WayType;
import org.welvavio.base.json.IGeoJSONIncrementallySerializable;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;

@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
public class Way extends GeometryObject implements IGeoJSONIncrementallySerializable, Cloneable {

	/**
	 * Each row is lat, lng, then optionally elevation, time and an incremental timestamp; rows may
	 * have different lengths, and several checks look only at row 0.
	 */
	private double[][] latLngCoordinates;
	private Double minLat;
	private Double maxLat;
	private Double minLng;
	private Double maxLng;
	private Double centerLat;
	private Double centerLng;
	private WayType type = WayType.TRACK;
	private boolean polygon;
	/**
	 * Full point count announced by an incremental document; null when the stored points are the
	 * whole track.
	 */
	private Integer incrementalSize = null;

	public Way() {}

	@Override
	public void fromGeoJSON(IJSONObject json) {

		this.incrementalSize = null;

		String type = json.getString("type", "LineString");
		IJSONArray jsarray = json.getJSONArray("coordinates");

		// With no coordinates the existing points are kept and only the cached bounding box is
		// dropped.
		if (jsarray == null) {
			bbox = null;
			return;
		}

		polygon = false;

		// A polygon keeps only its outer ring, and a single Point is wrapped so it is read as a
		// one-point line.
		if ("Polygon".equals(type)) {
			jsarray = jsarray.getJSONArray(0);
			polygon = true;
		} else if("Point".equals(type)) {
			IJSONArray outer = RuntimeProperties.getJSONProvider().getJSONArray();
			outer.add(jsarray);
			jsarray = outer;
		}

		int size = jsarray.size();
		// The closing point is dropped when it lies within 1.0 of the first, so a 5-position ring
		// whose last equals its first is stored as 4 points; toGeoJSON adds it back.
		if(polygon) {
			// drop last point if it's the same as the first
			double dist = Geometry.distance(pointFromGeoJSON(jsarray.getJSONArray(0)), pointFromGeoJSON(jsarray.getJSONArray(jsarray.size()-1)));
			if (dist < 1.0) {
				size--;
			}
		}

		if(latLngCoordinates != null && latLngCoordinates.length > 0 && latLngCoordinates[0].length > 4 && (jsarray.size() > 0 && jsarray.getJSONArray(0).size() < 4)) {
			// local track carries per-point timestamps but the update has no times; ignore it
		} else if(latLngCoordinates == null || latLngCoordinates.length <= 0 || latLngCoordinates[0].length <= 4 || jsarray.size() <= 0) {
			// Wholesale replacement when there are no local points or they carry no incremental
			// timestamp; an empty update leaves the points unchanged. The announced size is kept
			// only when nothing was stored before.
			if(jsarray.size() > 0) {
				if(json.getBoolean("incremental", false) && latLngCoordinates == null) {
					incrementalSize = json.getInteger("size");
				}

				latLngCoordinates = new double[size][];
				for (int i = 0; i < size; i++) {
					latLngCoordinates[i] = pointFromGeoJSON(jsarray.getJSONArray(i));
				}
			}
		} else {
			// Merge path: local rows carry incremental timestamps and the update carries times, so
			// size becomes the announced full track length.
			if(json.getBoolean("incremental", false)) {
				size = json.getInteger("size");
			}

			// iterate backwards over accumulated track looking for where this incremental update fits.
			long lastTimeFromJSON = jsarray.getJSONArray(jsarray.size()-1).getLong(3);
			int timeOverlapIdx = latLngCoordinates.length;
			// Each local point later than the update's last time raises size by one; with local
			// times 10, 20, 30, 40 and a last update time of 25 the index stops at 2 and size
			// grows by 2.
			while(timeOverlapIdx > 0 && lastTimeFromJSON < latLngCoordinates[timeOverlapIdx - 1][3]) {
				timeOverlapIdx--;
				size++;
			}

			List<double[]> coordsToAppend = new ArrayList<>();

			// the update does not end before the local track: append the points newer than the last local one
			if(timeOverlapIdx == latLngCoordinates.length) {
				long lastLocalTime = (long) latLngCoordinates[latLngCoordinates.length - 1][3];
				for (int i = 0; i < jsarray.size(); i++) {
					if (jsarray.getJSONArray(i).getLong(3) > lastLocalTime) {
						// appended points start with a cleared incremental timestamp
						double[] point = pointFromGeoJSON(jsarray.getJSONArray(i));
						if(point.length > 4) {
							point[4] = 0.0;
						}
						coordsToAppend.add(point);
					}
				} 
			} 

			// The result is capped at size, keeping the newest points: with 4 local points, 2
			// appended and size 5, newLen is 5, so local points 1 to 3 are copied and the 2 new
			// points follow.
			int newLen = Math.min(size, latLngCoordinates.length + coordsToAppend.size());

			// The array is rebuilt only when points are trimmed or appended.
			if(newLen != latLngCoordinates.length + coordsToAppend.size() || coordsToAppend.size() > 0) {
				double[][] localLatLngCoordinates = latLngCoordinates;
				// The five-slot rows allocated here are replaced by the copied row references
				// below, so old and appended rows keep their own lengths.
				latLngCoordinates = new double[newLen][5];
				int lengthToCopy = newLen - coordsToAppend.size();
				System.arraycopy(localLatLngCoordinates, Math.max(0, localLatLngCoordinates.length - lengthToCopy), latLngCoordinates, 0, lengthToCopy);
				if(coordsToAppend.size() > 0) {
					System.arraycopy(coordsToAppend.toArray(new double[coordsToAppend.size()][]), 0, latLngCoordinates, newLen - coordsToAppend.size(), coordsToAppend.size());
				}
			}
		}

		bbox = null;
	}

	/**
	 * Swaps GeoJSON's lng, lat order into lat, lng; the row is as long as the input position, and
	 * time and incremental timestamp default to 0.0.
	 */
	private double[] pointFromGeoJSON(IJSONArray jsarray) {
		double[] point = new double[jsarray.size()];
		point[0] = jsarray.getDouble(1);
		point[1] = jsarray.getDouble(0);
		if (point.length > 2) point[2] = jsarray.getDouble(2);
		if (point.length > 3) point[3] = jsarray.getDouble(3, 0.0);
		if (point.length > 4) point[4] = jsarray.getDouble(4, 0.0);

		return point;
	}

	private IJSONArray renderPoint(double[] point) {
		return renderPoint(point, point.length);
	}

	/**
	 * Writes lng before lat, casts the extra values to long so elevation loses its fraction, and
	 * pads with zeros up to truncate; a 2-value point rendered with truncate 4 becomes lng, lat,
	 * 0, 0.
	 */
	private IJSONArray renderPoint(double[] point, int truncate) {
		IJSONArray jsarray = RuntimeProperties.getJSONProvider().getJSONArray();
		jsarray.add(point[1]);
		jsarray.add(point[0]);
		if(truncate > 2 && point.length > 2) jsarray.add((long) point[2]);
		if(truncate > 3 && point.length > 3) jsarray.add((long) point[3]);
		if(truncate > 4 && point.length > 4) jsarray.add((long) point[4]);
		while(jsarray.size() < truncate) {
			jsarray.add(0L);
		}
		return jsarray;
	}
	
	/**
	 * 
	 * @param timestamp if timestamp is negative, return entire document
	 */
	@Override
	public IJSONObject toGeoJSON(long timestamp) {
		IJSONObject jsobj = RuntimeProperties.getJSONProvider().getJSONObject();
		// The incremental form is used only for a non-negative timestamp, stored points that carry
		// a time, and a non-polygon.
		if(timestamp >= 0L && latLngCoordinates != null && latLngCoordinates.length > 0 && latLngCoordinates[0].length >= 4 && !polygon) {
			jsobj.put("type", "LineString");
			jsobj.put("incremental", true);
			jsobj.put("size", incrementalSize!=null?incrementalSize:latLngCoordinates.length);
			boolean started = false;
			IJSONArray jsarray = RuntimeProperties.getJSONProvider().getJSONArray();
			for (int i = 0; i < latLngCoordinates.length; i++) {
				// Once a point qualifies every later point is sent too; the last point is always
				// sent, and if row 0 lacks an incremental timestamp every point is. With
				// incremental timestamps 5, 5, 9, 9 and a timestamp of 7, points 2 and 3 are sent.
				if(latLngCoordinates[0].length < 5 || latLngCoordinates[i][4] >= timestamp || i == latLngCoordinates.length - 1) started = true;
				if(started) {
					// Only four values are sent, so the incremental timestamp itself never leaves
					// this object.
					jsarray.add(renderPoint(latLngCoordinates[i], 4));
				}
			}
			jsobj.put("coordinates", jsarray);
		} else {
			if (latLngCoordinates != null) {
				// A single stored point is written as a GeoJSON Point unless an announced size
				// shows it is part of a longer track.
				if(latLngCoordinates.length == 1 && incrementalSize == null) {
					jsobj.put("type", "Point");
					jsobj.put("coordinates", renderPoint(latLngCoordinates[0]));
				} else {
					jsobj.put("type", polygon ? "Polygon" : "LineString");

					IJSONArray jsarray = RuntimeProperties.getJSONProvider().getJSONArray();
					for (int i = 0; i < latLngCoordinates.length; i++) {
						jsarray.add(renderPoint(latLngCoordinates[i]));
					}
					if(polygon) {
						// point copied not reference
						if (Geometry.distance(latLngCoordinates[0], latLngCoordinates[latLngCoordinates.length - 1]) > 1.0) {
							jsarray.add(renderPoint(latLngCoordinates[0]));
						}
						IJSONArray outer = RuntimeProperties.getJSONProvider().getJSONArray();
						outer.add(jsarray);
						jsobj.put("coordinates", outer);
					} else {
						jsobj.put("coordinates", jsarray);
					}
			
				}
			}
		}
		// On every path an announced size replaces the local point count, so a partial track still
		// reports its full length.
		if(incrementalSize != null) {
			jsobj.put("incremental", true);
			jsobj.put("size", incrementalSize);
		}
		return jsobj;
	}
	
	@Override
	public IJSONObject toGeoJSON(){
		return this.toGeoJSON(-1);
	}

	/**
	 * Copies the whole array to grow it by one on each call, then updates the stored min and max
	 * fields and clears the cached box and any announced size.
	 */
	public void append(double lat, double lng, double elevation, long time, long timestamp) {
		if(latLngCoordinates == null) {
			latLngCoordinates = new double[0][ ];
		}
		double[][] localLatLngCoordinates = latLngCoordinates;
		latLngCoordinates = new double[localLatLngCoordinates.length + 1][ ];
		System.arraycopy(localLatLngCoordinates, 0, latLngCoordinates, 0, localLatLngCoordinates.length);
		latLngCoordinates[localLatLngCoordinates.length] = new double[5];
		latLngCoordinates[localLatLngCoordinates.length][0] = lat;
		latLngCoordinates[localLatLngCoordinates.length][1] = lng;
		latLngCoordinates[localLatLngCoordinates.length][2] = elevation;
		latLngCoordinates[localLatLngCoordinates.length][3] = time;
		latLngCoordinates[localLatLngCoordinates.length][4] = timestamp;

		minLat = minLat==null?lat:Math.min(minLat, lat);
		maxLat = maxLat==null?lat:Math.max(maxLat, lat);
		minLng = minLng==null?lng:Math.min(minLng, lng);
		maxLng = maxLng==null?lng:Math.max(maxLng, lng);
		bbox = null;

		incrementalSize = null;

	}
	
	@Column(name="type")
	public WayType getGpstype() {
		// A missing type is reported as TRACK.
		if(type == null) return WayType.TRACK;
		return type;
	}
	public void setGpstype(WayType type) {
		this.type = type;
	}

	public boolean isPolygon() {
		return polygon;
	}

	public void setPolygon(boolean polygon) {
		this.polygon = polygon;
	}

	@Transient
	public String getType() {
		return polygon?"Polygon":"LineString";
	}

	/**
	 * Computed from the bounding box on each call rather than read from the centerLat field; the
	 * other min, max and center getters work the same way.
	 */
	public Double getCenterLat() {
		Waypoint[] bbox = boundingBox();
		if (bbox == null) return null;
		return (bbox[0].getLat() + bbox[1].getLat()) / 2.0;
	}

	private void setCenterLat(Double centerLat) {
		this.centerLat = centerLat;
	}

	public Double getCenterLng() {
		Waypoint[] bbox = boundingBox();
		if (bbox == null) return null;
		return (bbox[0].getLng() + bbox[1].getLng()) / 2.0;
	}

	private void setCenterLng(Double centerLng) {
		this.centerLng = centerLng;
	}

	public Double getMinLat() {
		Waypoint[] bbox = boundingBox();
		if (bbox == null) return null;
		return bbox[0].getLat();
	}

	private void setMinLat(Double minLat) {
		this.minLat = minLat;
	}

	public Double getMinLng() {
		Waypoint[] bbox = boundingBox();
		if (bbox == null) return null;
		return bbox[0].getLng();
	}

	private void setMinLng(Double minLng) {
		this.minLng = minLng;
	}

	public Double getMaxLat() {
		Waypoint[] bbox = boundingBox();
		if (bbox == null) return null;
		return bbox[1].getLat();
	}

	private void setMaxLat(Double maxLat) {
		this.maxLat = maxLat;
	}

	public Double getMaxLng() {
		Waypoint[] bbox = boundingBox();
		if (bbox == null) return null;
		return bbox[1].getLng();
	}

	private void setMaxLng(Double maxLng) {
		this.maxLng = maxLng;
	}
	
	public List<Waypoint> makeWaypoints(){
		List<Waypoint> wpts = new ArrayList<Waypoint>(latLngCoordinates.length);
		for(double[] coord : latLngCoordinates) {
			wpts.add(new Waypoint(coord[0], coord[1]));
		}
		return wpts;
	}

	@Column(name="coordinates")
	@Lob
	public double[][] getLatLngCoordinates() {
		// An empty array is reported as null.
		if (latLngCoordinates != null && latLngCoordinates.length == 0) return null;
		return latLngCoordinates;
	}

	public void setLatLngCoordinates(double[][] latLngCoordinates) {
		this.latLngCoordinates = latLngCoordinates;
		bbox = null;
		incrementalSize = null;
	}
	
	@Transient
	private double area() {
		return Geometry.area(latLngCoordinates);
	}

	@Transient
	public double distance() {
		return Geometry.length(latLngCoordinates);
	}
	
	/**
	 * Cached bounding box, min corner at index 0 and max corner at index 1; null means it must be
	 * rebuilt.
	 */
	private Waypoint[] bbox = null;

	@Transient
	public Waypoint[] boundingBox() {
		// The cache stays valid until fromGeoJSON, append or setLatLngCoordinates changes the
		// points.
		if (bbox != null) return bbox;
		if(latLngCoordinates == null || latLngCoordinates.length == 0) return null;
		double minLat = latLngCoordinates[0][0], maxLat = latLngCoordinates[0][0];
		double minLng = latLngCoordinates[0][1], maxLng = latLngCoordinates[0][1];
		for(double[] coord : latLngCoordinates) {
			minLat = Math.min(minLat, coord[0]);
			maxLat = Math.max(maxLat, coord[0]);
			minLng = Math.min(minLng, coord[1]);
			maxLng = Math.max(maxLng, coord[1]);
		}
		bbox = new Waypoint[] {new Waypoint(minLat, minLng), new Waypoint(maxLat, maxLng)};
		return bbox;
	}
	
	@Transient
	private Waypoint centroid() {
		double[] centroid = Geometry.centroid(latLngCoordinates, polygon);
		return new Waypoint(centroid[0], centroid[1]);
	}

	@Transient
	private boolean contains(Waypoint test) {
        boolean result = false;
        // Even-odd ray test with latitude as the vertical axis: an edge counts when it spans the
        // test latitude and crosses it east of the test longitude; j starting at the last point
        // closes the ring.
        for (int i = 0, j = latLngCoordinates.length-1; i < latLngCoordinates.length; j = i++) {
            if ((latLngCoordinates[i][0] > test.getLat()) != (latLngCoordinates[j][0] > test.getLat()) &&
                (test.getLng() < (latLngCoordinates[j][1] - latLngCoordinates[i][1]) * (test.getLat() - latLngCoordinates[i][0]) / (latLngCoordinates[j][0] - latLngCoordinates[i][0]) + latLngCoordinates[i][1])) {
                    result = !result;
            }
        }
        return result;
	}


	@Transient
	public Waypoint labelPoint() {
		Waypoint[] bbox = boundingBox();
		// Polygons whose bounding box spans less than 0.01 in latitude plus longitude use the box
		// center instead of the centroid.
		Waypoint wpt = (isPolygon() && (Math.abs(bbox[1].getLat() - bbox[0].getLat()) + Math.abs(bbox[1].getLng() - bbox[0].getLng()) < 0.01)) ? new Waypoint((bbox[1].getLat() + bbox[0].getLat()) / 2.0, (bbox[1].getLng() + bbox[0].getLng()) / 2.0) : centroid();
		if (isPolygon() && !contains(wpt)) {
			// When the point falls outside the polygon, its latitude line is sampled at 20 offsets
			// of one twentieth of the box width, and the first run of inside samples picks the
			// result; -20 means no run has started.
			double step = (bbox[1].getLng() - bbox[0].getLng()) / 20;
			int start = -20;
			for (int i = -10; i < 10; i++) {
				if (contains(new Waypoint(wpt.getLat(), wpt.getLng() + i * step))) {
					if (start == -20) start = i;
				} else if (start != -20) {
					// Integer halving of the run's ends: a run from offset 2 that ends before 7
					// gives offset 4.
					return new Waypoint(wpt.getLat(), wpt.getLng() + ((start + i-1) / 2) * step);
				}
			}
			// A run still open at the last sample is centred between its start and 10.
			if (start > -20) wpt = new Waypoint(wpt.getLat(), wpt.getLng() + ((start + 10) / 2) * step);
		}
		return wpt;
	}
	
	@Transient
	public String formatSize() {
		return formatMetricSize() + ", " + formatImperialSize();
	}
	
	@Transient
	public String formatMetricSize() {
		if (polygon) {
			// Area is treated as square metres and shown in km² to two decimals, so 1234567
			// becomes 1.23.
			double area = area() / 1000000;
			double larea = Math.round(area * 100);
			return (larea / 100) + " km&sup2;";
		} else {
			double dist = distance();
			// Length is treated as metres and rounded to hundredths of a kilometre: 12345 gives
			// 1234.5, rounded to 1235, shown as 12.35 km.
			double size = Math.round(dist / 10);
			return (size / 100) + " km";
		}
	}

	@Transient
	public String formatImperialSize() {
		if (polygon) {
			double area = area() / 1000000;
			// Areas up to 640 acres, one square mile, are shown in whole acres: 2 km² gives 494ac,
			// while 3 km² gives 741 acres and is shown as 1.16mi².
			double larea = Math.round(area * 38.6102);
			int acres = (int) Math.round(area * 247.105);
			if (acres <= 640) return acres + "ac";
			return (larea / 100) + "mi&sup2;";
		} else {
			double dist = distance();
			// Metres times 0.062137 gives hundredths of a mile, so 10000 becomes 621 and is shown
			// as 6.21 mi.
			dist = Math.round(dist * 0.062137);
			return (dist / 100) + " mi";
		}
	}

	/**
	 * Stamps points that have no incremental timestamp or hold 0.0, including points appended by
	 * fromGeoJSON. Rows shorter than five are rebuilt and must hold at least four values.
	 */
	public void setIncrementalTimestamp(Long timestamp) {
		for(int i=0; i < latLngCoordinates.length; i++) {
			if(latLngCoordinates[i].length < 5) {
				latLngCoordinates[i] = new double[] {latLngCoordinates[i][0], latLngCoordinates[i][1], latLngCoordinates[i][2], latLngCoordinates[i][3], timestamp};
			} else {
				if(latLngCoordinates[i][4] == 0.0) {
					latLngCoordinates[i][4] = timestamp;
				}
			}
		}

	}

	@Override
	public Way clone() {
		Way clone = new Way();
		clone.polygon = polygon;
		clone.type = type;
		clone.centerLat = centerLat;
		clone.centerLng = centerLng;
		clone.minLat = minLat;
		clone.minLng = minLng;
		clone.maxLat = maxLat;
		clone.maxLng = maxLng;
		// Only the outer array is copied; rows are shared, so in-place changes to a point, as
		// setIncrementalTimestamp makes, show in both objects.
		clone.latLngCoordinates = Arrays.copyOf(latLngCoordinates, latLngCoordinates.length);
		clone.bbox = null;
		clone.incrementalSize = incrementalSize;
		return clone;
	}

}
