package org.welvavio.testutil;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.acctobject.CollaborativeMapService;
import org.welvavio.common.admin.ClientRequestHandler;
import org.welvavio.common.mapobject.DataManager;
import org.welvavio.common.model.AccountObject;
import org.welvavio.common.model.CollaborativeMap;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.SQLiteDAO;

import stub.upstream.Store;
import stub.upstream.UpstreamServer;

/**
 * The booted app (BootedApp) with the upstream stand-in started in-process on a free port. The app
 * is pointed at it the way its own code allows: RuntimeProperties' upstream server and the
 * welvavio.upstream.servers list that ClientRequestHandler re-reads in init(). signIn links an
 * account the way LoginPresenter does (ClientRequestHandler.activateClient with a code the
 * stand-in's sign-in page would have handed the browser). Use from a Robolectric test; stop() after each.
 */
public class Upstream {
	public final UpstreamServer server;
	public final Store store;
	public final BootedApp app;
	/** The linked account after signIn, as the app stored it. */
	public UserAccount account;
	/** The upstream properties as boot loaded them, put back by stop(). */
	private final ByteArrayInputStream booted;

	public Upstream() throws Exception {
		server = UpstreamServer.start(0);
		store = server.getStore();
		RuntimeProperties.setUpstreamServer(server.getUrl());
		app = new BootedApp();
		String url = server.getUrl();
		booted = properties(RuntimeProperties.getProperty("welvavio.upstream.server"), RuntimeProperties.getProperty("welvavio.upstream.servers"));
		RuntimeProperties.initialize(properties(url, "[{\"server\":\"" + url + "\",\"name\":\"Stand-in FieldMaps\",\"mode\":\"CAL\"},{\"server\":\""
				+ url + "\",\"name\":\"Stand-in RescueMaps\",\"mode\":\"SAR\"}]"));
		RuntimeProperties.setUpstreamServer(url);
		app.get(ClientRequestHandler.class).init();
	}

	/** The booted app signed in to the stand-in's test account (test@example.com). */
	public static Upstream signedIn() throws Exception {
		Upstream u = new Upstream();
		u.signIn(Store.TEST_ACCOUNT);
		return u;
	}

	/** Links the app to the account as LoginPresenter does after the browser sign-in. */
	public UserAccount signIn(final String accountId) throws Exception {
		final String code = store.startActivation(accountId, "Test device");
		account = call(new Callable<UserAccount>() {
			public UserAccount call() {
				return new ClientRequestHandler(app.app.getComponents()).activateClient(code, server.getUrl(), "CAL", "Test device");
			}
		});
		return account;
	}

	/**
	 * Plays the browser on the stand-in's sign-in page (/app/activate/mobile) and returns where it
	 * sends the browser back to: the redirect (or the app's login link) with "code" and "name".
	 */
	public String browserSignIn(String email, String password, String deviceName, String redirect) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + "/app/activate/mobile").openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		String form = "email=" + enc(email) + "&password=" + enc(password) + "&name=" + enc(deviceName) + (redirect == null ? "" : "&redirect=" + enc(redirect));
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		if (c.getResponseCode() != 302) throw new AssertionError("sign-in page answered " + c.getResponseCode());
		return c.getHeaderField("Location");
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/**
	 * A new local map owned by the signed-in account, PENDING, holding the GeoJSON state's objects:
	 * made the way MainPresenter.createMap saves a draft as a new map. Returns its code.
	 */
	public String newLocalMap(final String title, final String stateGeoJSON) throws Exception {
		return call(new Callable<String>() {
			public String call() {
				CollaborativeMap map = new CollaborativeMap();
				map.setDescription(title);
				map.setSharing(CollaborativeMap.Sharing.URL);
				map.setState(AccountObject.State.PENDING);
				app.get(CollaborativeMapService.class).create(map, dao().getOfflineAccount());
				RequestProperties.setTenant(map.getCode());
				RequestProperties.setTenantPermission(40);
				DataManager manager = app.get(DataManager.class);
				manager.toDB(manager.fromGeoJSON(RuntimeProperties.getJSONProvider().getJSONObject(stateGeoJSON)), true);
				return map.getCode();
			}
		});
	}

	public IAPIClientProvider api() {
		return app.get(IAPIClientProvider.class);
	}

	public SQLiteDAO dao() {
		return app.app.getDAO();
	}

	/**
	 * Runs app code on this thread as the app's own threads do: DAO session open, the offline
	 * account acting (when there is one), no tenant.
	 */
	public <T> T call(Callable<T> work) throws Exception {
		SQLiteDAO dao = dao();
		dao.open();
		try {
			RequestProperties.setActingAccount(dao.getOfflineAccount());
			return work.call();
		} finally {
			RequestProperties.setActingAccount(null);
			RequestProperties.setTenant(null);
			RequestProperties.setTenantPermission(0);
			dao.close();
		}
	}

	/** Polls until the condition holds (background sync work), failing after the timeout. */
	public void waitFor(String what, long timeoutMs, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!call(done)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	/** Stops the local server and the stand-in and leaves the process's upstream settings as boot found them. */
	public void stop() throws Exception {
		app.stop();
		server.stop();
		RuntimeProperties.setUpstreamServer(null);
		RuntimeProperties.setMode(null);
		RuntimeProperties.initialize(booted);
	}

	private static ByteArrayInputStream properties(String server, String servers) {
		Properties p = new Properties();
		if (server != null) p.setProperty("welvavio.upstream.server", server);
		if (servers != null) p.setProperty("welvavio.upstream.servers", servers);
		StringWriter out = new StringWriter();
		try {
			p.store(out, null);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		return new ByteArrayInputStream(out.toString().getBytes(StandardCharsets.UTF_8));
	}
}
