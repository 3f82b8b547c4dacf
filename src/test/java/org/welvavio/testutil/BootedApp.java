package org.welvavio.testutil;

import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.welvavio.compatibility.IAuthJSInterface;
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

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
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
		return new Reply(status, http.getContentType(), bytes.toByteArray());
	}

	public void stop() {
		app.suspendServer();
	}
}
