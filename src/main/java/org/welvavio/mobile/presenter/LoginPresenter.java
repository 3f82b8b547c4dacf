/*
 * Presenter for signing in. "start" reads whether the reporting opt-in was seen and takes the
 * first upstream server configured for each mode. It then shows either the opt-in or the server
 * picker, and the opt-in, once recorded, leads to the picker. SIGN_IN chooses the server for the
 * picked mode, stores it as the pending upstream and opens the activation URL in an in-app
 * browser. HANDLE_LOGIN_RESPONSE activates the account against that pending upstream in the
 * background and finishes the login, or shows an error.
 */
package org.welvavio.mobile.presenter;

import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.admin.ClientRequestHandler;
import org.welvavio.common.dao.DAOSettings;
import org.welvavio.common.model.UserAccount;
import org.welvavio.compatibility.BaseView;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.mobile.MobileApp;

public class LoginPresenter extends BasePresenter<LoginPresenter.View> {

    /**
     * Settings key holding whether the reporting opt-in has been shown; written as true once the
     * user answers.
     */
    static final String SEEN_REPORTING_OPT_IN_KEY = "seen_reporting_opt_in";
    public static final String SERVER_MODE_KEY = "serverMode";
    public static final String ACCEPT_REPORTING_KEY = "acceptReporting";

    public static class Actions extends BasePresenter.Actions {
        public static final String SEEN_REPORTING_OPT_IN = "account/set_seen_reporting_opt_in";
        public static final String SIGN_IN = "account:sign_in";
        public static final String HANDLE_LOGIN_RESPONSE = "account/handle_login_response";
    }

    /**
     * Filled by start on a background thread; until then signIn finds no server and shows the
     * login error.
     */
    private IJSONObject sartopoServer = null;
    private IJSONObject caltopoServer = null;

    public interface View extends BaseView {
        String getDeviceName();
        void launchInAppBrowser(String url);
        void finishLogin();
        void finishLoginWithError(String message);
        void showReportingOptIn();
        void showServerPicker();
    }

    public static final String SARTOPO_SERVER_MODE = "SAR";
    public static final String CALTOPO_SERVER_MODE = "CAL";

    @Override
    public void dispatchAction(String action, final String payloadJson, int triggerId) {
        // A null action is ignored instead of being passed to the switch or the base class.
        if (action == null) return;

        switch(action) {
            case "start":
                start();
                break;
            case Actions.SIGN_IN:
                signIn(payloadJson);
                break;
            case Actions.SEEN_REPORTING_OPT_IN:
                recordSeenReportingOptIn(payloadJson);
                break;
            case Actions.HANDLE_LOGIN_RESPONSE:
                handleURLPayload(payloadJson);
                break;
            default:
                super.dispatchAction(action, payloadJson, triggerId);
                break;
        }
    }

    private void start() {
        onBackgroundThread(new Callable<Boolean>() {
            public Boolean call() {
                boolean hasSeenReportingOptIn = DAOSettings.getBoolean(app.getDAO(), SEEN_REPORTING_OPT_IN_KEY, false);

                // Modes are compared ignoring case, and only the first server of each mode is
                // kept; later ones are only logged.
                for(IJSONObject server: app.getUpstreamServers()) {
                    String mode = server.getString("mode");

                    if(mode.equalsIgnoreCase(CALTOPO_SERVER_MODE)) {
                        if(caltopoServer == null) {
                            caltopoServer = server;
                        } else {
                            log.e("Multiple 'CAL' server mode configurations provided for welvavio.upstream.servers, likely in downstream.properties. All but the first will be ignored.");
                        }
                    }

                    if(mode.equalsIgnoreCase(SARTOPO_SERVER_MODE)) {
                        if(sartopoServer == null) {
                            sartopoServer = server;
                        } else {
                            log.e("Multiple 'SAR' server mode configurations provided for welvavio.upstream.servers, likely in downstream.properties. All but the first will be ignored.");
                        }
                    }
                }

                return hasSeenReportingOptIn;
            }
        }, new Consumer<Boolean>() {
            public void accept(Boolean hasSeenReportingOptIn) {
                if(!hasSeenReportingOptIn) {
                    view.showReportingOptIn();
                } else {
                    view.showServerPicker();
                }
            }
        }) ;
    }

    private void handleURLPayload(final String payloadJson) {
        // A fresh instance used as a failure marker; the result handler compares by identity, so
        // any real account counts as success.
        final UserAccount nullAccount = new UserAccount();

        System.out.println("Login Parse URL payload: " + payloadJson);
        final IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson);
        final IJSONObject pending = app.getPendingUpstream();
        // Without a pending upstream, which buildSignInURL sets, there is nothing to activate
        // against, so the error shows before any background work.
        if (pending == null) {
            showLoginError();
            return;
        }

        onBackgroundThread(new Callable<UserAccount>() {
            public UserAccount call() {
                MetricReporting reporting = app.getComponents().get(MetricReporting.class);

                try {
                    ClientRequestHandler handler = new ClientRequestHandler(app.getComponents());

                    SQLiteDAO dao = app.getDAO();
                    dao.open();
                    try {
                        IJSONObject pendingUpstream = app.getPendingUpstream();
                        // Uses the "code" and "name" from the response payload; a pending upstream
                        // with no "mode" defaults to the CAL mode.
                        UserAccount account = handler.activateClient(payload.getString("code"), pendingUpstream.getString("server"), pendingUpstream.getString("mode", CALTOPO_SERVER_MODE), payload.getString("name"));
                        // Tags metrics with the new account id only after activation returns.
                        reporting.setUserId(account.getId());
                        return account;
                    } finally {
                        dao.close();
                    }
                } catch(Exception e) {
                    reporting.log("Failed to activate account");
                    return nullAccount;
                }
            }
        }, new Consumer<UserAccount>() {
            public void accept(UserAccount account) {
                if (account == nullAccount) {
                    showLoginError();
                } else {
                    log.i(String.format("storing %s upstream server: %s", RuntimeProperties.getMode(), RuntimeProperties.getUpstreamServer()));
                    view.finishLogin();
                }
            }
        });
    }

    /**
     * acceptReporting turns metric collection on or off. The seen flag is then stored, so the next
     * start goes straight to the server picker.
     */
    private void recordSeenReportingOptIn(String payloadJson) {
        boolean acceptReporting = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson).getBoolean(ACCEPT_REPORTING_KEY);
        app.getComponents().get(MetricReporting.class).setCollectionEnabled(acceptReporting);

        DAOSettings.putBoolean(app.getDAO(), SEEN_REPORTING_OPT_IN_KEY, true);
        view.showServerPicker();
    }

    private void signIn(String payloadJson) {
        IJSONObject server = null;

        IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject(payloadJson);
        String serverMode = payload.getString(SERVER_MODE_KEY);

        // The match is exact here, unlike the case-insensitive check in start. Example: "SAR"
        // selects the SAR server; any other value leaves server null and shows the error.
        switch(serverMode) {
            case SARTOPO_SERVER_MODE:
                server = sartopoServer;
                break;
            case CALTOPO_SERVER_MODE:
                server = caltopoServer;
                break;
        }

        if(server == null) {
            showLoginError();
            return;
        }

        // The device name comes from the payload's "defaultName"; no group join and no guest flag
        // are sent.
        String signInURL = buildSignInURL(app, log, server, payload.getString("defaultName"), null, null, false);

        if(signInURL != null) {
            view.launchInAppBrowser(signInURL);
        } else {
            showLoginError();
        }
    }

    /**
     * Storing the server as the pending upstream happens first, so it is set even if encoding
     * later fails. A later HANDLE_LOGIN_RESPONSE relies on it.
     */
    public static String buildSignInURL(MobileApp app, ILogger log, IJSONObject server, String deviceName, String joinGroup, String joinCode, boolean guest) {
        app.setPendingUpstream(server);
        log.i(String.format("starting sign-in against %s upstream server %s", RuntimeProperties.getMode(), RuntimeProperties.getUpstreamServer()));

        // A null deviceName gives the bare default label; otherwise " on " plus the name is
        // appended, and server info picks the final name from that default.
        String defaultDeviceName = deviceName == null ? "CalTopo App" : "CalTopo App on " + deviceName;
        String thisDeviceName = app.getServerInfo().getDeviceName(defaultDeviceName);

        try {
            Map<String, Object> loginParameters = new HashMap<>();
            loginParameters.put("name", thisDeviceName);
            // The join parameters are sent only as a pair; if either is null, both are left out.
            if(joinGroup != null && joinCode != null) {
                loginParameters.put("joinGroup", joinGroup);
                loginParameters.put("joinCode", joinCode);
            }
            if(guest) {
                loginParameters.put("guest", guest);
            }
            StringBuilder url = new StringBuilder();
            String separator = "?";
            // Values are URL-encoded as UTF-8; the first pair starts with "?" and later ones with
            // "&". Pairs follow HashMap iteration order. Example: a name "Field Tablet" alone
            // gives the server URL plus "/app/activate/mobile?name=" and the encoded name.
            for(String key : loginParameters.keySet()) {
                Object value = loginParameters.get(key);
                if(value == null) continue;
                url.append(separator).append(key).append('=').append(URLEncoder.encode(value.toString(), "UTF-8"));
                separator = "&";
            }
            return server.getString("server") + "/app/activate/mobile" + url.toString();
        } catch(UnsupportedEncodingException e) {
            app.getComponents().get(MetricReporting.class).logException(e);
            // A null result makes signIn show the login error instead of opening the browser.
            return null;
        }
    }

    /**
     * Public, so it is reachable from outside this class as well as from the sign-in and
     * activation paths here.
     */
    public void showLoginError() {
        log.e("Login Error");
        view.finishLoginWithError("Please try to login again. If the error persists contact customer support.");
    }

    /**
     * The constructor is private, so this factory is the only way to build the presenter and give
     * it its logger.
     */
    public static LoginPresenter create(MobileApp app, View view, Scheduler mainThread, ILogFactory logFactory) {
        return new LoginPresenter(app, view, mainThread, logFactory.getLogger("LoginP"));
    }

    private LoginPresenter(MobileApp app, View view, Scheduler mainThread, ILogger log) {
        super(app, view, mainThread, log);
    }
}
