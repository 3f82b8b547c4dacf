/*
 * Handles a URL read from a scanned QR code on the login screen, accepting only links for joining
 * an event or team. A matching link is checked against the app's configured upstream servers,
 * turned into a sign-in URL by LoginPresenter and opened in the view's in-app browser. Any other
 * link, or a server not configured in this build, shows an alert and dispatches the "resume"
 * action instead.
 */
package org.welvavio.mobile.presenter;

import io.reactivex.Scheduler;

import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.ILogger;
import org.welvavio.mobile.MobileApp;

public class LoginQRScannerPresenter extends QRScannerPresenter {

    /**
     * The instance gets a logger tagged "LoginQRScannerP"; nothing else is wired here.
     */
    public static LoginQRScannerPresenter create(MobileApp app, LoginQRScannerPresenter.View view, Scheduler mainThread, ILogFactory logFactory) {
        LoginQRScannerPresenter presenter = new LoginQRScannerPresenter(app, view, mainThread, logFactory.getLogger("LoginQRScannerP"));
        return presenter;
    }

    private LoginQRScannerPresenter(MobileApp app, LoginQRScannerPresenter.View view, Scheduler mainThread, ILogger log) {
        super(app, view, mainThread, log);
    }

    @Override
    protected void handleUrl(String scheme, String server, String[] segments, String fragment) {
        // Exactly four segments are required, with the literal parts compared case-insensitively,
        // e.g. ["group","abc","signup","XYZ"] gives name "abc" and code "XYZ".
        if(segments.length == 4 && "group".equalsIgnoreCase(segments[0]) && "signup".equalsIgnoreCase(segments[2])) {
            String serverName = scheme + "://" + server;
            IJSONObject serverJson = null;
            for(IJSONObject s : app.getUpstreamServers()) {
                if(s != null && serverName.equalsIgnoreCase(s.getString("server"))) serverJson = s;
            }
            if(serverJson == null) {
                view.showAlert(server + " is not valid for this build");
                dispatchAction("resume","", 0);
            } else {
                String name = segments[1];
                String code = segments[3];
                String url = LoginPresenter.buildSignInURL(app, log, serverJson, null, name, code, true);
                ((LoginQRScannerPresenter.View)view).launchInAppBrowser(url);
            }
        } else {
            view.showAlert("This QR code scanner only handles codes for joining an event or team. Other types of QR codes are handled by the scanner available from the main menu once signed in to the app.");
            dispatchAction("resume","", 0);
        }
    }

    /**
     * The cast in handleUrl depends on the view implementing this extended interface rather than
     * only QRScannerPresenter.View.
     */
    public interface View extends QRScannerPresenter.View {
        void launchInAppBrowser(String url);
    }

}
