package org.welvavio.testutil;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.content.ContextCompat;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineByte;
import ar.com.hjg.pngj.PngWriter;

import io.reactivex.schedulers.Schedulers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.IntBinaryOperator;

import org.robolectric.RuntimeEnvironment;
import org.welvavio.common.acctobject.CollaborativeMapService;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.IAuthJSInterface;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.CTApplication;
import org.welvavio.mobile.MobileApp;

/**
 * The app booted the way it boots itself (CTApplication.boot), with small HTTP helpers against its
 * local server. The session cookie is kept between calls, as the WebView keeps it.
 * Use from a Robolectric test and call stop() after each test.
 */
public class BootedApp {
	public final MobileApp app;
	private String cookie;

	public static class Reply {
		public final int status;
		public final String type;
		public final byte[] body;
		private final HttpURLConnection http;

		Reply(HttpURLConnection http, byte[] body) throws Exception {
			this.http = http;
			this.status = http.getResponseCode();
			this.type = http.getContentType();
			this.body = body;
		}

		public String header(String name) {
			return http.getHeaderField(name);
		}

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		public JsonObject json() {
			return JsonParser.parseString(text()).getAsJsonObject();
		}
	}

	public BootedApp() throws Exception {
		CompletableFuture<MobileApp> booted = new CompletableFuture<>();
		((CTApplication) RuntimeEnvironment.getApplication()).boot(Schedulers.trampoline(), booted::complete);
		app = booted.get(60, TimeUnit.SECONDS);
	}

	public <T> T get(Class<T> type) {
		return app.getComponents().get(type);
	}

	/** The app's DAO, opened (with a fresh object cache) on the calling thread. */
	public SQLiteDAO dao() {
		SQLiteDAO dao = app.getDAO();
		dao.open();
		return dao;
	}

	/** A map made on this device and not yet synced (PENDING), as the app stores it. */
	public String newMap(UserAccount owner, CollaborativeMap.Sharing sharing) {
		dao();
		CollaborativeMap map = new CollaborativeMap();
		map.setDescription("Test map");
		map.setSharing(sharing);
		map.setMapConfig("{\"activeLayers\":[[\"mb\",1]]}");
		map.setState(AccountObject.State.PENDING);
		get(CollaborativeMapService.class).create(map, owner);
		return map.getCode();
	}

	/** The key the app hands its WebView, which /api/v0 and /api/v1/map calls must carry. */
	public String key() {
		return get(IAuthJSInterface.class).getSecretKey();
	}

	public Reply get(String path) throws Exception {
		return send("GET", path, null, null);
	}

	/** POST of form fields given as name, value, name, value... */
	public Reply post(String path, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		}
		return send("POST", path, "application/x-www-form-urlencoded", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	public Reply send(String method, String path, String contentType, byte[] body) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(app.getLocalUrl() + path).openConnection();
		http.setRequestMethod(method);
		http.setInstanceFollowRedirects(false);
		if (cookie != null) http.setRequestProperty("Cookie", cookie);
		if (body != null) {
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = http.getOutputStream()) {
				out.write(body);
			}
		}
		int status = http.getResponseCode();
		String setCookie = http.getHeaderField("Set-Cookie");
		if (setCookie != null) cookie = setCookie.split(";")[0];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream()) {
			if (in != null) in.transferTo(bytes);
		}
		return new Reply(http, bytes.toByteArray());
	}

	/** Drops the session cookie, as a new WebView session would. */
	public void newSession() {
		cookie = null;
	}

	/** The folder where the app's tile store looks for downloaded .mbtiles files. */
	public static File tileFolder() {
		return ContextCompat.getExternalFilesDirs(RuntimeEnvironment.getApplication(), "tiles")[0];
	}

	/**
	 * Writes file.mbtiles holding the layer into the tile folder (before boot, which scans it).
	 * Tiles are keyed "z/x/y" with y counted from the top, as the map asks for them.
	 */
	public static void writeMBTiles(String file, String layer, Map<String, byte[]> tiles) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(tileFolder(), file + ".mbtiles"), null);
		db.execSQL("create table metadata (name text, value text)");
		db.execSQL("create table tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob)");
		db.execSQL("insert into metadata values ('name', ?)", new Object[] {layer});
		for (Map.Entry<String, byte[]> tile : tiles.entrySet()) {
			String[] zxy = tile.getKey().split("/");
			int z = Integer.parseInt(zxy[0]);
			ContentValues row = new ContentValues();
			row.put("zoom_level", z);
			row.put("tile_column", Integer.parseInt(zxy[1]));
			row.put("tile_row", (1 << z) - 1 - Integer.parseInt(zxy[2]));
			row.put("tile_data", tile.getValue());
			db.insert("tiles", null, row);
		}
		db.close();
	}

	/** A 256 px RGBA PNG, written byte for byte (no premultiplied alpha) from argb(x, y). */
	public static byte[] png(IntBinaryOperator argb) {
		ImageInfo info = new ImageInfo(256, 256, 8, true);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PngWriter writer = new PngWriter(bytes, info);
		for (int y = 0; y < 256; y++) {
			ImageLineByte line = new ImageLineByte(info);
			for (int x = 0; x < 256; x++) {
				int c = argb.applyAsInt(x, y);
				line.getScanline()[x * 4] = (byte) (c >> 16);
				line.getScanline()[x * 4 + 1] = (byte) (c >> 8);
				line.getScanline()[x * 4 + 2] = (byte) c;
				line.getScanline()[x * 4 + 3] = (byte) (c >>> 24);
			}
			writer.writeRow(line);
		}
		writer.end();
		return bytes.toByteArray();
	}

	public void stop() {
		app.suspendServer();
	}
}
