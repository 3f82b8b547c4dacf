/*
 * Stand-in for the upstream server's tile, zoom-tree and offline-file services. Tiles are computed
 * from one terrain formula (a Gaussian peak on a plain, see elevation()): elevation tiles in the
 * encoding the app's DEMTile reads, land cover and canopy values, plain shaded-relief pictures for
 * raster layers and map-sheet (geo-image) tiles. Zoom trees and .mbtiles files are SQLite files
 * built from these same tiles; QR codes are drawn with ZXing.
 */
package stub.upstream;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineByte;
import ar.com.hjg.pngj.PngWriter;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class Tiles {
	/** Survey area {south, west, north, east}: layers reach their full zoom here, four levels less elsewhere. */
	public static final double[] SURVEY_AREA = { 38.5, -120.5, 39.5, -119.5 };
	public static final double BASE_ELEVATION = 1000, PEAK_HEIGHT = 2000, PEAK_SIGMA = 3000;
	static final int TREE_BASE_ZOOM = 5;
	private static final double M_PER_DEG = 111320;

	static final class Layer {
		final String alias, kind, title; final int maxZoom, offlineMin, offlineMax, bytesPerTile;
		Layer(String alias, String kind, String title, int maxZoom, int offlineMin, int offlineMax, int bytesPerTile) {
			this.alias = alias; this.kind = kind; this.title = title; this.maxZoom = maxZoom;
			this.offlineMin = offlineMin; this.offlineMax = offlineMax; this.bytesPerTile = bytesPerTile;
		}
	}
	/** Layers with zoom trees and offline files; other aliases are served as plain rasters to z18. */
	static final Map<String, Layer> LAYERS = new LinkedHashMap<>();
	static {
		for (Layer l : new Layer[] { new Layer("udemaws", "dem", "Elevation", 14, 8, 12, 20000), new Layer("globalimagery", "raster", "Imagery", 16, 8, 13, 5000),
				new Layer("nlcd", "landcover", "Land cover", 13, 8, 12, 1500), new Layer("canopy", "canopy", "Canopy", 13, 8, 12, 1500) })
			LAYERS.put(l.alias, l);
	}

	private final Store store;
	private final File dir;
	private final Map<String, byte[]> zoomTrees = new ConcurrentHashMap<>();

	Tiles(Store store, File dir) {
		this.store = store;
		this.dir = dir;
	}

	// ---- terrain ----

	/** Elevation in metres: BASE_ELEVATION plus a Gaussian peak of PEAK_HEIGHT (sigma PEAK_SIGMA metres) at the peak. */
	public static double elevation(double lat, double lng) {
		double[] d = offset(lat, lng);
		return BASE_ELEVATION + PEAK_HEIGHT * Math.exp(-(d[0] * d[0] + d[1] * d[1]) / (2 * PEAK_SIGMA * PEAK_SIGMA));
	}

	/** Slope in degrees. */
	public static double slope(double lat, double lng) {
		double[] g = gradient(lat, lng);
		return Math.toDegrees(Math.atan(Math.hypot(g[0], g[1])));
	}

	/** Aspect in degrees clockwise from north: the direction the ground falls away (0 where flat). */
	public static double aspect(double lat, double lng) {
		double[] g = gradient(lat, lng);
		if (Math.hypot(g[0], g[1]) < 1e-9) return 0;
		double a = Math.toDegrees(Math.atan2(-g[0], -g[1]));
		return a < 0 ? a + 360 : a;
	}

	/** Metres east and north of the peak. */
	private static double[] offset(double lat, double lng) {
		return new double[] { (lng - Store.PEAK_LNG) * M_PER_DEG * Math.cos(Math.toRadians(Store.PEAK_LAT)), (lat - Store.PEAK_LAT) * M_PER_DEG };
	}

	/** Rise per metre eastwards and northwards. */
	private static double[] gradient(double lat, double lng) {
		double[] d = offset(lat, lng);
		double k = -(elevation(lat, lng) - BASE_ELEVATION) / (PEAK_SIGMA * PEAK_SIGMA);
		return new double[] { k * d[0], k * d[1] };
	}

	// ---- tile geometry ----

	static double lng(int z, double x) { return x / (1 << z) * 360 - 180; }
	static double lat(int z, double y) { return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / (1 << z))))); }
	static int tileX(int z, double lng) { return Math.max(0, Math.min((1 << z) - 1, (int) Math.floor((lng + 180) / 360 * (1 << z)))); }
	static int tileY(int z, double lat) {
		double r = Math.toRadians(lat);
		return Math.max(0, Math.min((1 << z) - 1, (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << z))));
	}
	/** {south, west, north, east} of a tile (Google rows). */
	static double[] bounds(int z, int x, int y) { return new double[] { lat(z, y + 1), lng(z, x), lat(z, y), lng(z, x + 1) }; }
	static boolean overlaps(double[] a, double[] b) { return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3]; }
	static boolean inside(double[] a, double[] b) { return a[0] >= b[0] && a[1] >= b[1] && a[2] <= b[2] && a[3] <= b[3]; }

	static Layer layer(String alias) {
		Layer l = LAYERS.get(alias);
		if (l != null) return l;
		String kind = alias.contains("dem") ? "dem" : alias.startsWith("nlcd") ? "landcover" : alias.startsWith("canopy") ? "canopy" : "raster";
		return new Layer(alias, kind, alias, "dem".equals(kind) ? 14 : 18, 0, -1, 0);
	}

	/** Deepest zoom the stand-in holds for the layer at this tile. */
	static int coverage(Layer l, int z, int x, int y) {
		return LAYERS.containsKey(l.alias) && !overlaps(bounds(z, x, y), SURVEY_AREA) ? l.maxZoom - 4 : l.maxZoom;
	}

	// ---- tiles ----

	/**
	 * PNG for "/tile/<layer>/<z>/<x>/<y>", or null when the stand-in has no such tile. The layer is
	 * the alias, optionally followed by "_" or "/" and a configuration; "geoimage_<id>" is a map sheet.
	 */
	public byte[] tile(String layerPath, int z, int x, int y, boolean hidpi) {
		if (z < 0 || z > 22 || x < 0 || y < 0 || x >= (1 << z) || y >= (1 << z)) return null;
		String alias = layerPath.split("[_/]")[0];
		if ("geoimage".equals(alias)) {
			Store.GeoImage gi = store.geoImages.get(layerPath.substring(alias.length()).replaceFirst("^[_/]", "").split("[-_/]")[0]);
			if (gi == null || z > gi.maxZoom) return null;
			double[] sheet = { gi.bbox[1], gi.bbox[0], gi.bbox[3], gi.bbox[2] };
			return overlaps(bounds(z, x, y), sheet) ? render("sheet", z, x, y, 256, sheet) : null;
		}
		Layer l = layer(alias);
		if (z > coverage(l, z, x, y)) return null;
		return render(l.kind, z, x, y, hidpi && "raster".equals(l.kind) ? 512 : 256, null);
	}

	/** Computes every pixel from the terrain at its centre; clip (s,w,n,e) leaves pixels outside transparent. */
	static byte[] render(String kind, int z, int x, int y, int size, double[] clip) {
		byte[] rgba = new byte[size * size * 4];
		int zz = z + (size == 512 ? 1 : 0);
		for (int py = 0; py < size; py++) {
			double lat = lat(zz, y * (size / 256) + (py + 0.5) / 256);
			for (int px = 0; px < size; px++) {
				double lng = lng(zz, x * (size / 256) + (px + 0.5) / 256);
				int i = (py * size + px) * 4;
				if (clip != null && (lat < clip[0] || lat > clip[2] || lng < clip[1] || lng > clip[3])) continue;
				double h = elevation(lat, lng);
				int[] c;
				if ("dem".equals(kind)) {
					int feet = (int) Math.round(h * 3.2808399);
					c = new int[] { feet & 0xFF, (int) Math.round(slope(lat, lng)), (int) Math.round(aspect(lat, lng) / 1.5) % 240, (feet >> 8) & 0xFF };
				} else if ("landcover".equals(kind) || "canopy".equals(kind)) {
					int v = landCover(h);
					if ("canopy".equals(kind)) v = v == 42 ? 60 : v == 52 ? 10 : 0;
					c = new int[] { 0, 0, 0, v };
				} else {
					double s = Math.toRadians(slope(lat, lng)), a = Math.toRadians(aspect(lat, lng));
					double shade = Math.max(0, Math.cos(Math.PI / 4) * Math.cos(s) + Math.sin(Math.PI / 4) * Math.sin(s) * Math.cos(Math.toRadians(315) - a));
					boolean contour = "sheet".equals(kind) && h % 100 < 4;
					int[] base = "sheet".equals(kind) ? (contour ? new int[] { 150, 90, 40 } : new int[] { 245, 235, 210 })
							: h > 2600 ? new int[] { 235, 235, 235 } : h > 2200 ? new int[] { 170, 150, 110 } : new int[] { 90, 140, 70 };
					double f = "sheet".equals(kind) ? 1 : 0.4 + 0.6 * shade;
					c = new int[] { (int) (base[0] * f), (int) (base[1] * f), (int) (base[2] * f), 255 };
				}
				for (int k = 0; k < 4; k++) rgba[i + k] = (byte) c[k];
			}
		}
		return png(size, size, rgba);
	}

	/** NLCD class by elevation: evergreen forest (42) low, shrub (52) higher, barren (31) on top. */
	public static int landCover(double elevation) {
		return elevation > 2600 ? 31 : elevation > 2200 ? 52 : 42;
	}

	static byte[] png(int w, int h, byte[] rgba) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageInfo info = new ImageInfo(w, h, 8, true);
		PngWriter writer = new PngWriter(bos, info);
		for (int y = 0; y < h; y++) {
			ImageLineByte line = new ImageLineByte(info);
			System.arraycopy(rgba, y * w * 4, line.getScanline(), 0, w * 4);
			writer.writeRow(line);
		}
		writer.end();
		return bos.toByteArray();
	}

	/** A QR code of the text, as a 256 px BMP (the app saves it as map-qr-code.bmp). */
	static byte[] qr(String text) throws IOException {
		try {
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 256, 256);
			BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
			for (int y = 0; y < m.getHeight(); y++) for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ImageIO.write(img, "bmp", bos);
			return bos.toByteArray();
		} catch (WriterException e) {
			throw new IOException(e);
		}
	}

	// ---- zoom trees ----

	/** SQLite zoom tree (table trees) of a layer in LAYERS, or null for other aliases. */
	public byte[] zoomTree(String alias) throws IOException {
		Layer l = LAYERS.get(alias);
		if (l == null) return null;
		byte[] cached = zoomTrees.get(alias);
		if (cached != null) return cached;
		File f = new File(dir, alias + "_zoom_tree.sqlite");
		f.delete();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f.getPath())) {
			c.createStatement().execute("create table trees (z integer, x integer, y integer, tree_data text)");
			try (PreparedStatement ps = c.prepareStatement("insert into trees values (?, ?, ?, ?)")) {
				String root = treeNode(l, 0, 0, 0, ps);
				ps.setInt(1, 0); ps.setInt(2, 0); ps.setInt(3, 0); ps.setString(4, root);
				ps.executeUpdate();
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}
		byte[] bytes = Files.readAllBytes(f.toPath());
		zoomTrees.put(alias, bytes);
		return bytes;
	}

	/**
	 * Tree text for the tile in the format QuadTree reads ("[a, b, c, d]", leaf = max zoom). Base-zoom
	 * tiles over the survey area are stored as their own rows, which the root marks with the base zoom.
	 */
	private String treeNode(Layer l, int z, int x, int y, PreparedStatement ps) throws SQLException {
		double[] b = bounds(z, x, y);
		if (!overlaps(b, SURVEY_AREA)) return Integer.toString(l.maxZoom - 4);
		if (inside(b, SURVEY_AREA) || z >= l.maxZoom) return Integer.toString(l.maxZoom);
		if (z == TREE_BASE_ZOOM && ps != null) {
			String tree = treeNode(l, z, x, y, null);
			ps.setInt(1, z); ps.setInt(2, x); ps.setInt(3, y); ps.setString(4, tree);
			ps.executeUpdate();
			return Integer.toString(TREE_BASE_ZOOM);
		}
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < 4; i++) sb.append(i > 0 ? ", " : "").append(treeNode(l, z + 1, x * 2 + i / 2, y * 2 + i % 2, ps));
		return sb.append("]").toString();
	}

	static String md5(byte[] bytes) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- offline files ----

	/** File name of the quarter-degree block whose south-west corner is given, as the app parses it. */
	static String blockName(String alias, double south, double west) {
		String lat, lng;
		int subLat, subLng;
		if (south >= 0) { int b = (int) Math.floor(south + 1e-9); lat = "" + b; subLat = (int) Math.round((south - b) * 4); }
		else { double n = -(south + 0.25); int b = (int) Math.floor(n + 1e-9); lat = "s" + b; subLat = (int) Math.round((n - b) * 4); }
		if (west + 0.25 <= 1e-9) { double e = -(west + 0.25); int b = (int) Math.floor(e + 1e-9); lng = "" + b; subLng = (int) Math.round((e - b) * 4); }
		else { int b = (int) Math.floor(west + 1e-9); lng = "e" + b; subLng = (int) Math.round((west - b) * 4); }
		return alias + "-" + lat + "-" + lng + "-" + subLat + subLng + ".mbtiles";
	}

	/** {south, west, north, east} of a block file name, or null when it is not one. */
	static double[] blockBounds(String name) {
		String[] p = name.replaceFirst("\\.mbtiles$", "").split("-");
		if (p.length != 4 || !p[3].matches("[0-3][0-3]") || !p[1].matches("s?\\d+") || !p[2].matches("e?\\d+")) return null;
		int subLat = p[3].charAt(0) - '0', subLng = p[3].charAt(1) - '0';
		double lat = Integer.parseInt(p[1].replace("s", "")) + subLat * 0.25, lng = Integer.parseInt(p[2].replace("e", "")) + subLng * 0.25;
		double south = p[1].startsWith("s") ? -lat - 0.25 : lat, west = p[2].startsWith("e") ? lng : -lng - 0.25;
		return new double[] { south, west, south + 0.25, west + 0.25 };
	}

	static int tileCount(int minZoom, int maxZoom, double[] b) {
		int n = 0;
		for (int z = minZoom; z <= maxZoom; z++) n += (tileX(z, b[3] - 1e-9) - tileX(z, b[1]) + 1) * (tileY(z, b[0] + 1e-9) - tileY(z, b[2]) + 1);
		return n;
	}

	public static long estimateGeoImageBytes(Store.GeoImage gi) {
		return tileCount(Math.max(0, gi.maxZoom - 5), gi.maxZoom, new double[] { gi.bbox[1], gi.bbox[0], gi.bbox[3], gi.bbox[2] }) * 1500L;
	}

	/** Deepest zoom an offline file of the block holds: the layer's offline limit within its coverage there. */
	static int offlineMaxZoom(Layer l, double[] block) {
		return Math.min(l.offlineMax, overlaps(block, SURVEY_AREA) ? l.maxZoom : l.maxZoom - 4);
	}

	/** Offline files for whole-degree bounds {west, south, east, north}: per layer, file name to size in MB. */
	public JsonObject boundedTiles(int[] wsen) {
		JsonObject out = new JsonObject();
		if ((long) (wsen[2] - wsen[0]) * (wsen[3] - wsen[1]) > 16 || wsen[2] <= wsen[0] || wsen[3] <= wsen[1]) return out;
		for (Layer l : LAYERS.values()) {
			JsonObject layer = new JsonObject(), files = new JsonObject();
			layer.addProperty("title", l.title);
			layer.addProperty("minzoom", l.offlineMin);
			layer.addProperty("maxzoom", l.offlineMax);
			for (double s = wsen[1]; s < wsen[3]; s += 0.25) for (double w = wsen[0]; w < wsen[2]; w += 0.25) {
				double[] b = { s, w, s + 0.25, w + 0.25 };
				files.addProperty(blockName(l.alias, s, w), Math.max(1, (int) Math.ceil(tileCount(l.offlineMin, offlineMaxZoom(l, b), b) * (long) l.bytesPerTile / 1e6)));
			}
			layer.add("files", files);
			out.add(l.alias, layer);
		}
		return out;
	}

	/**
	 * The .mbtiles file for a download key "<folder>/<file>" (a layer block or "geoimage-<id>"),
	 * built from the stand-in's own tiles on first use; null when the key names nothing it holds.
	 */
	public synchronized File mbtiles(String key) throws IOException {
		String[] parts = key == null ? new String[0] : key.split("/");
		if (parts.length != 2 || !parts[1].matches("[A-Za-z0-9-]+\\.mbtiles")) return null;
		String name = parts[1], title;
		double[] b;
		int minZoom, maxZoom;
		String layerPath;
		if (name.startsWith("geoimage-") && "geoimage".equals(parts[0])) {
			Store.GeoImage gi = store.geoImages.get(name.substring(9, name.length() - 8));
			if (gi == null) return null;
			b = new double[] { gi.bbox[1], gi.bbox[0], gi.bbox[3], gi.bbox[2] };
			minZoom = Math.max(0, gi.maxZoom - 5); maxZoom = gi.maxZoom; title = gi.title; layerPath = "geoimage_" + gi.id;
		} else {
			b = blockBounds(name);
			Layer l = LAYERS.get(name.split("-")[0]);
			if (b == null || l == null || !l.alias.equals(parts[0])) return null;
			minZoom = l.offlineMin; maxZoom = offlineMaxZoom(l, b); title = l.alias; layerPath = l.alias;
		}
		File f = new File(dir, name);
		if (f.exists()) return f;
		File tmp = new File(dir, name + ".tmp");
		tmp.delete();
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + tmp.getPath())) {
			Statement st = c.createStatement();
			st.execute("create table metadata (name text, value text)");
			st.execute("create table tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob)");
			st.execute("create unique index tile_index on tiles (zoom_level, tile_column, tile_row)");
			c.setAutoCommit(false);
			try (PreparedStatement ps = c.prepareStatement("insert into metadata values (?, ?)")) {
				String[][] meta = { { "name", title }, { "format", "png" }, { "type", "baselayer" }, { "minzoom", "" + minZoom }, { "maxzoom", "" + maxZoom },
						{ "bounds", b[1] + "," + b[0] + "," + b[3] + "," + b[2] } };
				for (String[] kv : meta) { ps.setString(1, kv[0]); ps.setString(2, kv[1]); ps.executeUpdate(); }
			}
			try (PreparedStatement ps = c.prepareStatement("insert into tiles values (?, ?, ?, ?)")) {
				for (int z = minZoom; z <= maxZoom; z++)
					for (int x = tileX(z, b[1]); x <= tileX(z, b[3] - 1e-9); x++)
						for (int y = tileY(z, b[2]); y <= tileY(z, b[0] + 1e-9); y++) {
							byte[] png = tile(layerPath, z, x, y, false);
							if (png == null) continue;
							ps.setInt(1, z); ps.setInt(2, x); ps.setInt(3, (1 << z) - 1 - y); ps.setBytes(4, png);
							ps.executeUpdate();
						}
			}
			c.commit();
		} catch (SQLException e) {
			throw new IOException(e);
		}
		if (!tmp.renameTo(f)) throw new IOException("cannot store " + f);
		return f;
	}
}
