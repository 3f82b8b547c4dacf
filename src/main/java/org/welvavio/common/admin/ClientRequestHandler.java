/*
 * Handles the client-side admin actions: linking this client to an upstream server, syncing,
 * unlinking, and managing offline tile downloads. At init, readUpstreamServerList fills
 * availableUpstreamServers. Init runs from the Spring afterPropertiesSet callback or directly from
 * the ComponentMap constructor. Activation takes two calls in order. startActivation stores the
 * chosen server and mode in the HTTP session. The session-based activateClient then reads them
 * back and delegates to the four-argument overload, which does the link and refreshes the
 * dependent providers. The tile methods pass their work to TileDownloader or
 * DownstreamTileProvider and answer with JSON.
 */
package org.welvavio.common.admin;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.welvavio.base.mapping.TileProvider;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.mapobject.DataManager;
import org.welvavio.common.model.ClientState;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.request.BaseRequestHandler;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.offline.DownstreamTileProvider;
import org.welvavio.offline.TileDownloader;
import org.welvavio.offline.model.Download;
import org.welvavio.offline.model.DownloadFileSize;
import org.welvavio.offline.model.DownloadUpdate;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handles actions that are only used in the client library.
 */
@Component
public class ClientRequestHandler extends BaseRequestHandler implements InitializingBean {
    /**
     * Gson needs this reflective type token to build a typed list, because of generic erasure.
     * Both handleStartDownloadRequest and handleDeleteTileRequest parse their "files" array with
     * it.
     */
    private static final Type DOWNLOAD_LIST_TYPE = new TypeToken<List<DownloadFileSize>>(){}.getType();

    // list of upstream servers that this client could potentially activate. Each entry holds
    // the server URI, its display name and its mode
    private final List<IJSONObject> availableUpstreamServers = new ArrayList<>();

    private final APIClientProvider apiClientProvider;
    private final DownstreamTileProvider tileProvider;
    private final TileDownloader tileDownloader;
    private final DownstreamServerInfo serverInfo;
    private final ICommonDAO dao;
    private final DataManager manager;

    /**
     * The DAO is injected as the concrete SQLiteDAO. The upstream list is built later, when Spring
     * calls afterPropertiesSet, not here.
     */
    @Autowired
    public ClientRequestHandler(APIClientProvider apiClientProvider,
                                DownstreamTileProvider tileProvider,
                                TileDownloader tileDownloader,
                                DownstreamServerInfo serverInfo,
                                SQLiteDAO dao,
                                DataManager manager) {

        this.apiClientProvider = apiClientProvider;
        this.tileProvider = tileProvider;
        this.tileDownloader = tileDownloader;
        this.serverInfo = serverInfo;
        this.dao = dao;
        this.manager = manager;
    }

    /**
     * Each dependency is looked up by its interface key and cast to the concrete class. A map
     * holding another implementation makes the cast throw ClassCastException. init is called here
     * because no Spring callback runs on this path.
     */
    public ClientRequestHandler(ComponentMap components) {
        this.apiClientProvider = (APIClientProvider) components.get(IAPIClientProvider.class);
        this.tileProvider = (DownstreamTileProvider) components.get(TileProvider.class);
        this.tileDownloader = components.get(TileDownloader.class);
        this.serverInfo = (DownstreamServerInfo) components.get(ServerInfo.class);
        this.dao = components.get(ICommonDAO.class);
        this.manager = components.get(DataManager.class);

        init();
    }

    /**
     * Spring initialization callback
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        init();
    }

    /**
     * Calling this again rebuilds the server list rather than appending to it, because
     * readUpstreamServerList clears the list first.
     */
    public void init() {
        readUpstreamServerList();
    }

    public void getAPIStatus(HttpServletResponse response) {
        IJSONObject jsobj = RuntimeProperties.getJSONProvider().getJSONObject();
        jsobj.put("status", apiClientProvider.getStatusMessage());
        sendJSON(response, jsobj);
    }

    /**
     * Activates the client against the upstream server chosen in the session and
     * returns the activate-finish view on success
     */
    public Pair<String, Map<String, Object>> activateClient(HttpServletResponse response, HttpSession session, String code, String name) {
        // Both attributes are written by startActivation. If either is missing, an error is sent
        // and null is returned, so no view is rendered.
        String upstreamServer = (String) session.getAttribute("upstream_server");
        String mode = (String) session.getAttribute("app_mode");
        if (upstreamServer == null || mode == null) {
            sendError(response, "Server information not found. Please start over.");
            return null;
        }

        // A null result covers both an offline account already existing and a failed link call.
        UserAccount account = activateClient(code, upstreamServer, mode, name);
        if (account == null) {
            sendError(response, "Could not validate link code.");
            return null;
        }

        // The finish view gets an empty model.
        Map<String, Object> map = new HashMap<>();
        return new Pair<>("/activate-finish", map);
    }

    /**
     * idx indexes getUpstreamServers(). With two configured servers, idx 2 or -1 is rejected
     * before the session is touched. The reply echoes the server, plus any stored device name so
     * the form can prefill it.
     */
    public void startActivation(HttpServletResponse response, HttpSession session, int idx) {
        List<IJSONObject> servers = getUpstreamServers();

        if (idx < 0 || idx >= servers.size()) {
            sendJSONError(response, "Invalid upstream server");
            return;
        }

        IJSONObject server = servers.get(idx);
        session.setAttribute("upstream_server", server.getString("server"));
        session.setAttribute("app_mode", server.getString("mode"));

        IJSONObject jsobj = RuntimeProperties.getJSONProvider().getJSONObject();
        jsobj.put("server", server.getString("server"));
        String existingName = serverInfo.getDeviceName();
        if (existingName != null) jsobj.put("name", existingName);
        jsobj.put("status", "ok");
        sendJSON(response, jsobj);
    }

    /**
     * Links this client to the upstream server unless an offline account already exists.
     * Returns the linked account, or null if linking was not possible.
     */
    public UserAccount activateClient(String code, String server, String mode, String deviceName) {
        System.out.println("activateClient A: " + server + " / " + mode+ " / " + deviceName);
        // When an offline account already exists, this returns null without contacting the
        // upstream server.
        if (dao.getOfflineAccount() != null) return null;

        UserAccount account = apiClientProvider.linkAccount(server, code, deviceName);

        if (account == null) {
            System.out.println("null from linkAccount call");
            return null;
        }

        // Upstream settings are committed only after linkAccount returns an account, so a rejected
        // code leaves the previous configuration in place.
        serverInfo.commitUpstream(server, mode, deviceName);

        // After the commit, the account is synced first. Then the API provider is re-initialized
        // and its map sync thread notified. Finally, the tile provider's auth is refreshed.
        apiClientProvider.syncAccount(account);
        apiClientProvider.init();
        apiClientProvider.notifyMapSyncThread();
        tileProvider.setAuth();
        return account;
    }

    /**
     * Reads the sync result as a pair. The first value says whether the sync succeeded, and the
     * second is the HTTP code used in the error text. For example, a failed pair with 401 gives
     * "Encountered HTTP error 401. See console for more details."
     */
    public void syncClient(HttpServletResponse response) {
        UserAccount parent = RequestProperties.getActingAccount();

        Pair<Boolean, Integer> result = apiClientProvider.syncAccount(parent);
        if (result.getFirst()) {
            IJSONObject jsobj = RuntimeProperties.getJSONProvider().getJSONObject();
            jsobj.put("status", "ok");
            sendJSON(response, jsobj);
            return;
        }

        sendJSONError(response, "Encountered HTTP error " + result.getSecond() + ". See console for more details.");
    }

    /**
     * Undoes activation in steps: delete the account through the provider, clear the upstream,
     * clear the stored settings, re-initialize the provider, then refresh tile auth. An unknown id
     * returns a JSON error before any of these run.
     */
    public void deactivateClient(HttpServletResponse response, String id) {
        UserAccount account = dao.getAccountById(id);

        if (account == null) {
            sendJSONError(response, "Account not found");
            return;
        }

        apiClientProvider.deleteAccount(account);
        serverInfo.clearUpstream();
        dao.clearSettings();
        apiClientProvider.init();
        tileProvider.setAuth();

        IJSONObject jsobj = RuntimeProperties.getJSONProvider().getJSONObject();
        jsobj.put("status", "ok");
        sendJSON(response, jsobj);
    }


    public void handleTileQuotaRequest(HttpServletResponse response) {
        IJSONObject responseJson = tileDownloader.getDownloadQuota();
        respondJSON(response, responseJson);
    }

    /**
     * "bounds" must hold four numbers. The first two are floored and the last two ceiled, so the
     * integer box encloses the requested area. For example, [1.2, 3.7, 5.1, 8.9] becomes [1, 3, 6,
     * 9].
     */
    public void handleTileCoverageRequest(HttpServletResponse response, IJSONObject params) {
        IJSONObject responseJson = tileDownloader.getStorage();

        IJSONArray jsbounds = params.getJSONArray("bounds");
        int[] bounds = new int[] {(int) Math.floor(jsbounds.getFloat(0)),
                (int) Math.floor(jsbounds.getFloat(1)),
                (int) Math.ceil(jsbounds.getFloat(2)),
                (int) Math.ceil(jsbounds.getFloat(3))};

        IJSONObject downloadable = tileDownloader.getDownloadableTiles(bounds);
        if (downloadable != null) {
            responseJson.put("layers", downloadable);
        } else {
            // When the downloader returns null, the reply still carries a "layers" key (an empty
            // object), together with network 0.
            responseJson.put("network", 0);
            responseJson.put("layers", RuntimeProperties.getJSONProvider().getJSONObject());
        }

        respondJSON(response, responseJson);
    }

    /**
     *  Offline data download page renderer
     */
    public Pair<String, Map<String, Object>> handleDataRequest(IJSONObject clientstate) {
        // Expects an acting account on the request, since getId is called on it directly.
        Map<String, Object> map = new HashMap<>();
        UserAccount account = RequestProperties.getActingAccount();
        map.put("id", account.getId());
        map.put("js_coverage", tileProvider.getLocalCoverage());

        if (clientstate != null) {
            IJSONObject preload = RuntimeProperties.getJSONProvider().getJSONObject();
            preload.put("timestamp", System.currentTimeMillis());
            // The posted state is parsed into a ClientState and serialized again, so the page
            // receives DataManager's GeoJSON form rather than the raw input.
            ClientState state = manager.fromGeoJSON(clientstate);

            preload.put("state", manager.toGeoJSON(state));
            map.put("preload", preload);
        }

        return new Pair<>("/offline-download", map);
    }

    /**
     * An id that resolves picks that account. A null or unknown id falls back to the acting
     * account.
     */
    public void handleStartDownloadRequest(HttpServletResponse response, IJSONObject json, String id) {
        UserAccount account = null;
        if (id != null) account = dao.getAccountById(id);
        if (account == null) account = RequestProperties.getActingAccount();

        if (!account.getFeatures().isOfflineData()) {
            sendJSONError(response, "Account not authorized to download offline data");
            return;
        }

        List<DownloadFileSize> tileFiles = new Gson().fromJson(json.getRawString("files"), DOWNLOAD_LIST_TYPE);
        tileDownloader.queueDownloads(tileFiles, account.getId());
        // Replies with the same download counts that handleCheckDownloadRequest reports, so the
        // caller sees the queue just after adding to it.
        handleCheckDownloadRequest(response);
    }

    public void handleCheckDownloadRequest(HttpServletResponse response) {
        IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();

        // blockingFirst waits until the updates stream emits its first value. All three counts are
        // filtered to the offline-tile download type.
        DownloadUpdate status = tileDownloader.getUpdates().blockingFirst();
        json.put("files", status.getFilesRemaining(Download.TYPE_OFFLINE_TILES));
        json.put("bytes", status.getBytesRemaining(Download.TYPE_OFFLINE_TILES));
        json.put("failures", status.getFailureCount(Download.TYPE_OFFLINE_TILES));

        sendJSON(response, json);
    }

    public void handleCoverageRequest(HttpServletResponse response) {
        IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
        json.put("coverage", tileProvider.getLocalCoverage());
        sendJSON(response, json);
    }

    public void handleCancelDownloads(HttpServletResponse response) {
        handleCancelDownloads();
        IJSONObject json = RuntimeProperties.getJSONProvider().getJSONObject();
        json.put("success", true);
        sendJSON(response, json);
    }

    /**
     * The response-free variant, for callers that only need the downloader stopped.
     */
    public void handleCancelDownloads() { tileDownloader.cancel(); }

    public void handleDeleteTileRequest(HttpServletResponse response, IJSONObject json) {
        List<DownloadFileSize> tileFiles = new Gson().fromJson(json.getRawString("files"), DOWNLOAD_LIST_TYPE);
        tileDownloader.deleteTiles(tileFiles);
        // Replies with an empty JSON object once the delete call returns.
        sendJSON(response, RuntimeProperties.getJSONProvider().getJSONObject());
    }

    /**
     * Returns the upstream servers available for activation.
     */
    public List<IJSONObject> getUpstreamServers() {
        // Returns the field itself, not a copy.
        return availableUpstreamServers;
    }

    /**
     * Builds the list of available upstream servers from the welvavio.upstream.servers property,
     * falling back to the configured upstream server and mode if that cannot be read as a JSON array.
     *
     *  Entries without a server or with a duplicate name are skipped; a missing name defaults to
     *  the server and a missing mode to CAL.
     */
    private void readUpstreamServerList() {

        // If the property is unset, the default text is a single JSON object rather than an array.
        // When getJSONArray returns null for such text, the fallback below wraps the same server
        // and mode in an array.
        String configJson = RuntimeProperties.getProperty("welvavio.upstream.servers",
                String.format("{\"server\":\"%s\", \"mode\":\"%s\"}", RuntimeProperties.getUpstreamServer(), RuntimeProperties.getMode()));

        IJSONArray servers = RuntimeProperties.getJSONProvider().getJSONArray(configJson);
        if (servers == null) {
            servers = RuntimeProperties.getJSONProvider().getJSONArray(String.format("[{\"server\": \"%s\", \"mode\":\"%s\"}]",
                    RuntimeProperties.getUpstreamServer(), RuntimeProperties.getMode()));
        }

        // names records the accepted display names, for the duplicate check. The list is cleared
        // so that a rebuild replaces the old entries.
        List<String> names = new ArrayList<>(servers.size());
        availableUpstreamServers.clear();

        for (int i = 0; i < servers.size(); i++) {
            IJSONObject json = servers.getJSONObject(i);
            String server = json.getString("server");
            // Example: [{"server":"a"},{"server":"b","name":"a"},{"name":"x"}] keeps only the
            // first entry, named "a" with mode CAL. The second is skipped as a duplicate name, and
            // the third for having no server.
            if (server == null) continue;
            String name = json.getString("name");
            // The name is defaulted before the duplicate check, so a server URL equal to an
            // earlier name is also skipped. Entries are modified in place.
            if (name == null) {
                name = server;
                json.put("name", server);
            }
            if (names.contains(name)) continue;
            if (json.getString("mode") == null) json.put("mode", "CAL");

            names.add(name);
            availableUpstreamServers.add(json);
        }
    }
}
