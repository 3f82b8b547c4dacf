/*
 * Runtime core of the mobile app. The static boot wires a ComponentMap, the embedded MiniServer
 * and an in-process event bus. The three services given this instance as their dispatcher post
 * events into a PublishSubject, and callers subscribe by exact event class. It also holds one-shot
 * app messages and a deferred action, persists a pending upstream account through the DAO, and can
 * suspend the local server and resume it with a background readiness poll.
 */
package org.welvavio.mobile;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.subjects.PublishSubject;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.welvavio.base.util.EventDispatcher;
import org.welvavio.common.acctobject.CollaborativeMapService;
import org.welvavio.common.admin.APIClientProvider;
import org.welvavio.common.admin.ClientRequestHandler;
import org.welvavio.common.admin.DownstreamServerInfo;
import org.welvavio.common.admin.ServerInfo;
import org.welvavio.common.dao.DAOSettings;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.request.RequestUtil;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.miniserver.MiniServer;

public class MobileApp implements EventDispatcher {
    private MiniServer server;
    private ComponentMap components;
    private SQLiteDAO dao;
    /**
     * Volatile because resumeServer's polling thread reads it while suspendServer writes it from
     * another thread. Setting it ends an in-progress poll at its next check.
     */
    private volatile boolean suspending;
    /**
     * Holds a single action until it is replaced; getDeferredAction does not clear it.
     */
    private IJSONObject deferredAction = null;

    private final PublishSubject<Object> busSubject = PublishSubject.create();

    /**
     * One-shot messages keyed by type; a newer value for the same type replaces the older one.
     */
    private Map<String, String> appMessages;

    {
        appMessages = new HashMap<String, String>();
    }

    public URI getLocalUrl() {
        // Built from the server's reported port rather than the port passed to boot, so a port
        // chosen at bind time is reflected here.
        return URI.create("http://localhost:" + server.getPortNumber());
    }

    public SQLiteDAO getDAO() {
        return dao;
    }

    public ComponentMap getComponents() {
        return components;
    }

    public void setDeferredAction(IJSONObject action) {
        this.deferredAction = action;
    }

    public IJSONObject getDeferredAction() {
        return deferredAction;
    }

    public DownstreamServerInfo getServerInfo() {
        return (DownstreamServerInfo) components.get(ServerInfo.class);
    }

    public List<IJSONObject> getUpstreamServers() {
        return components.get(ClientRequestHandler.class).getUpstreamServers();
    }

    public void setAppMessage(String messageType, String messageData) {
        appMessages.put(messageType, messageData);
    }

    /**
     * Read-once semantics. After setAppMessage("x", "y"), the first call returns "y" and the next
     * returns "". An absent type also yields "", never null.
     */
    public String getAndClearAppMessage(String messageType) {
        String message = appMessages.get(messageType);
        appMessages.remove(messageType);
        return message != null ? message : "";
    }

    /**
     * Each access opens and closes the DAO around a single settings read or write under the
     * "pending_account" key.
     */
    public IJSONObject getPendingUpstream() {
        dao.open();
        IJSONObject ret = DAOSettings.getJSON(dao, "pending_account");
        dao.close();
        return ret;
    }

    public void setPendingUpstream(IJSONObject upstream) {
        dao.open();
        DAOSettings.putJSON(dao, "pending_account", upstream);
        dao.close();
    }

    /**
     * The caller must already have registered the DAO under ICommonDAO, as a SQLiteDAO because of
     * the cast, plus MobileSettingsProvider and the other services fetched below.
     */
    public static MobileApp boot(ComponentMap components, int port) {
        long start = System.currentTimeMillis();

        MobileApp app = new MobileApp();

        app.components = components;
        app.dao = (SQLiteDAO) components.get(ICommonDAO.class);

        // The map is prepared before the server is built and before the lookups below. A server
        // construction failure is only printed, which leaves server null.
        MiniServer.prepComponentMap(components);

        try {
            app.server = new MiniServer(components, port);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Registers this instance as the event dispatcher for these three services, so their
        // posted events flow into busSubject.
        components.get(CollaborativeMapService.class).setDispatcher(app);
        ((APIClientProvider) components.get(IAPIClientProvider.class)).setDispatcher(app);
        components.get(MobileSettingsProvider.class).setDispatcher(app);

        return app;
    }

    @Override
    public void postEvent(Object ev) {
        // PublishSubject delivers only to current subscribers; an event posted before anyone
        // subscribes is not replayed.
        busSubject.onNext(ev);
    }

    public <T> Observable<T> getEventObserver(final Class<T> type) {
        return busSubject.filter(new Predicate<Object>() {
            @Override
            public boolean test(Object o) {
                // Exact class equality: asking for a base type does not receive instances of its
                // subclasses.
                return o.getClass().equals(type);
            }
        }).map(new Function<Object, T>() {
            @Override
            @SuppressWarnings("unchecked")
            public T apply(Object o) {
                return (T) o;
            }
        });
    }

    public void suspendServer() {
        // The flag is set before suspending so that any readiness poll still running stops instead
        // of reporting failures.
        suspending = true;
        server.suspend();
    }

    public void resumeServer() {
        // Cleared before resume so the new poll started below is not aborted at once.
        suspending = false;
        server.resume();
        final MetricReporting metrics = components.get(MetricReporting.class);
        // it takes time to come back up - wait
        Thread t = new Thread() {
            @Override
            public void run() {
                int tries = 10;
                metrics.log("Resuming server ...");
                // The post-decrement test gives exactly 10 attempts. With tries starting at 10,
                // the loop body sees 9 down to 0, which is the "tries left" count that gets
                // logged.
                while(tries-->0) {
                    if(suspending) {
                        metrics.log("Server is suspending. Aborting web startup check.");
                        return;
                    }
                    try {
                        String doc = getLocalUrl().toString() + "/api/v0/timestamp";
                        metrics.log("Attempting to get document " + doc);
                        HttpURLConnection http = RequestUtil.open(doc);
                        try {
                            http.setConnectTimeout(1000);
                            // Any response code below 400 counts as up and ends the poll. Only the
                            // connect timeout is set to 1 second.
                            if(http.getResponseCode() < 400) {
                                metrics.log("Got good code " + http.getResponseCode() + ", returning. tries left: " + tries);
                                return;
                            } else {
                                metrics.log("Got bad code " + http.getResponseCode() + ", tries left: " + tries);
                            }
                        } finally {
                            http.disconnect();
                        }
                    } catch (Exception e) {
                        metrics.log("Tries: " + tries + " - Failed to get connection: " + e.toString());
                    }
                    // The one-second pause follows only a bad code or a failed connection. An
                    // interrupt ends the poll quietly.
                    try {
                        Thread.sleep(1000);
                    } catch(InterruptedException e) {
                        return;
                    }
                }
                // After 10 failed attempts, the exception is thrown on this polling thread, so it
                // goes to the thread's uncaught-exception handler rather than to the caller of
                // resumeServer.
                throw new UnsupportedOperationException("Failed to start server");
            }
        };
        t.start();
    }
}
