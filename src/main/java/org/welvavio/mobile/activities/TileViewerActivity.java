/*
 * Hosts a local web page for choosing map tile areas to download or delete, and relays actions
 * both ways between the page and the presenter. The presenter drives the page through the view
 * methods, which call JavaScript functions on the page's offline map manager. The page calls back
 * through the AppDispatch object, whose webDispatch is forwarded to the presenter on the UI
 * thread. inWebDialog tracks whether the page is showing one of its own dialogs; it switches the
 * title, the options menu, the scroll-lock button and what Back does.
 */
package org.welvavio.mobile.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.net.URI;

import org.welvavio.compatibility.IAuthJSInterface;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.mobile.AuthJSInterface;
import org.welvavio.mobile.CTWebViewClient;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.R;
import org.welvavio.mobile.presenter.TileViewerPresenter;

public class TileViewerActivity extends PresenterActivity<TileViewerPresenter> implements TileViewerPresenter.View {

    /**
     * Title used whenever the page is not showing a dialog.
     */
    private static String VIEWER_TITLE = "Download Layers";

    /**
     * Set in afterBoot; it is the base of the grid page URL.
     */
    private URI localUrl;

    /**
     * Stays null until afterBoot, which is why the touch listener checks it.
     */
    private WebView webView;
    private ImageButton scrollLock;
    private boolean inWebDialog = false;

    /**
     * lastLoadedHash is the "#hash" of the last grid loaded with a hash. lastDownloadedHash is
     * copied from it when a download or delete starts, and is reused when the grid is reloaded
     * without a hash.
     */
    private String lastLoadedHash = "";
    private String lastDownloadedHash = "";

    public TileViewerActivity() {
        super(R.layout.activity_tile_viewer);
    }

    @Override
    protected TileViewerPresenter buildPresenter(MobileApp app, ILogFactory logFactory) {
        return TileViewerPresenter.create(app, this, AndroidSchedulers.mainThread(), logFactory);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scrollLock = findViewById(R.id.scroll_lock);
        scrollLock.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                // Only press and release are handled, so holding the button locks scrolling and
                // letting go unlocks it; other events are not consumed.
                if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP) { return false; }
                if (webView == null) { return false; }
                String locked = action == MotionEvent.ACTION_DOWN ? "true" : "false";
                // For example, ACTION_DOWN runs setScrollLock(true) in the page.
                webView.loadUrl("javascript:org.welvavio.AppOfflineMapManager.instance.setScrollLock(" + locked +")");
                return true;
            }
        });
        // Sets the appbar to the state with no dialog open. scrollLock must be found first,
        // because this call changes its visibility.
        showAppbarForWeb(null);
    }

    @Override
    protected void afterBoot(MobileApp app) {
        super.afterBoot(app);
        // Web setup waits until afterBoot because it needs the booted app for the local URL and
        // its components.
        this.localUrl = app.getLocalUrl();
        webView = findViewById(R.id.webview);
        // Forced dark is applied only when the app's configuration is in night mode and the
        // WebView supports the feature.
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(webView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
            }

            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
                // Only the page's own dark theme is used, with no automatic darkening of the page.
                WebSettingsCompat.setForceDarkStrategy(webView.getSettings(), WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);
            }
        }
        // The client gets the presenter and the key from the IAuthJSInterface component.
        webView.setWebViewClient(new CTWebViewClient(presenter, app.getComponents().get(IAuthJSInterface.class).getSecretKey()));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface((AuthJSInterface)app.getComponents().get(IAuthJSInterface.class), "AppAuth");
        // The page sees two objects: AppAuth and AppDispatch, which is this activity; only
        // webDispatch is annotated for script access.
        webView.addJavascriptInterface(this, "AppDispatch");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The viewer menu is shown only when no page dialog is open; showAppbarForWeb invalidates
        // the menu so this runs again.
        if (!this.inWebDialog) {
            getMenuInflater().inflate(R.menu.menu_tile_viewer, menu);}
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home returns true only when it closed a page dialog. The delete, download and
                // info cases leave eventHandled false and return false.
                eventHandled = this.inWebDialog;
                onBackPressed();
                break;
            case R.id.delete:
                sendDispatch("tile_delete:start", null);
                break;
            case R.id.download:
                sendDispatch("tile_downloads:start", null);
                break;
            case R.id.info:
                sendDispatch("tiles:more_info", null);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return eventHandled;
    }

    @Override
    public void onBackPressed() {
        // With a page dialog open, Back pops the page's dialog and restores the appbar instead of
        // leaving the screen.
        if (inWebDialog) {
            webView.loadUrl("javascript:org.welvavio.mn.pop()");
            showAppbarForWeb(null);
        } else {
            super.onBackPressed();
        }
    }

    @JavascriptInterface
    public void webDispatch(String action, String payload) {
        // Script calls arrive on the WebView's JavaScript thread, so the dispatch is moved to the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendDispatch(action, payload);
            }
        });
    }

    private void sendDispatch(String action, String payload) {
        // Dispatches are dropped while there is no presenter.
        if (presenter != null) {
            presenter.dispatchAction(action, payload, 0);
        }

    }

    @Override
    public void loadGridForAccount(String hash, String postdata) {
        String hashString = "";
        // For example, hash "abc" loads localUrl + "/client/data#abc" and remembers "#abc". A null
        // or empty hash reuses lastDownloadedHash, which is "" until a download or delete has
        // started.
        if (hash != null && hash.length() > 0) {
            hashString = "#" + hash;
            lastLoadedHash = hashString;
        } else {
            hashString = lastDownloadedHash;
        }
        String url = this.localUrl + "/client/data" + hashString;
        // postdata must not be null; its bytes are sent as the POST body.
        webView.postUrl(url, postdata.getBytes());
    }

    @Override
    public void startDownload() {
        // Remembers the grid the download started from, so a later reload without a hash returns
        // to it.
        lastDownloadedHash = lastLoadedHash;
        webView.loadUrl("javascript:org.welvavio.AppOfflineMapManager.instance.checkStartDownload()");
    }

    @Override
    public void startDelete() {
        // Like startDownload, this remembers the current grid before starting the page's delete
        // check.
        lastDownloadedHash = lastLoadedHash;
        webView.loadUrl("javascript:org.welvavio.AppOfflineMapManager.instance.checkStartDelete()");
    }

    @Override
    public void showInfoDialog() {
        webView.loadUrl("javascript:org.welvavio.AppOfflineMapManager.instance.showInfoDialog()");
    }

    @Override
    public void showAppbarForWeb(String title) {
        // A non-null title means the page has a dialog open; null restores the viewer state.
        this.inWebDialog = title != null;
        setTitle(this.inWebDialog ? title : VIEWER_TITLE);
        invalidateOptionsMenu();
        scrollLock.setVisibility(inWebDialog ? View.GONE : View.VISIBLE);
    }
}
