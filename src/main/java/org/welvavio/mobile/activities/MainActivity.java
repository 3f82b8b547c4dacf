package org.welvavio.mobile.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IAuthJSInterface;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.compatibility.MetricReporting;
import org.welvavio.mobile.AuthJSInterface;
import org.welvavio.mobile.CTWebViewClient;
import org.welvavio.mobile.ForwardErrorsHandler;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.R;
import org.welvavio.mobile.adapters.ListPickerAdapter;
import org.welvavio.mobile.model.AppMenuItem;
import org.welvavio.mobile.model.MainNavInfo;
import org.welvavio.mobile.presenter.BasePresenter;
import org.welvavio.mobile.presenter.MainPresenter;
import org.welvavio.reactive.RxUtil;

/**
 * The launcher screen: the map page from the local server in a WebView, the main navigation
 * drawer and the map toolbar. The page talks back through the "AppDispatch" bridge; links, geo:
 * URIs and files handed to the app become the presenter's main/handle-* actions.
 */
public class MainActivity extends ExportActivity<MainPresenter> implements MainPresenter.View {

    /**
     * Metres in a degree of latitude, for getMinDeviceResolution.
     */
    private static final int METERS_PER_DEGREE = 111320;
    private static final SparseArray<String> MENU_TO_ACTION;

    static {
        SparseArray<String> tempMap = new SparseArray<>();
        tempMap.put(R.id.add_map_item, "top:add_map_item");
        tempMap.put(R.id.unlock_map, MainPresenter.Actions.MAP_UNLOCK);
        tempMap.put(R.id.search, "top:search");
        tempMap.put(R.id.layers, "top:layers");
        tempMap.put(R.id.map_items, "top:map_items");
        tempMap.put(R.id.map_tools, "top:wrench");
        MENU_TO_ACTION = tempMap;
    }

    private WebView webView;
    private DrawerLayout drawer;
    private View mainNav;
    private ListPickerAdapter navAdapter;
    /**
     * Set by map/notify_permission; until then neither item is shown.
     */
    private boolean showAddItem = false;
    private boolean showUnlock = false;
    /**
     * The last window insets seen, re-applied to each page that loads.
     */
    private WindowInsetsCompat lastInsets;

    public MainActivity() {
        super(R.layout.activity_main);
    }

    @Override
    protected MainPresenter buildPresenter(MobileApp app, ILogFactory logFactory) {
        return MainPresenter.create(app, this, AndroidSchedulers.mainThread(), logFactory);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The presenter always begins with "start". What the intent asks for rides along as the
        // start payload's deferred action, which runs once signed in and the map has loaded. A
        // recreated screen does not repeat it.
        String[] requested = savedInstanceState == null ? requestedAction(getIntent()) : null;
        String startPayload = null;
        if (requested != null) {
            IJSONObject deferred = RuntimeProperties.getJSONProvider().getJSONObject();
            deferred.put("action", requested[0]);
            deferred.put("payload", requested[1]);
            IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject();
            payload.put("deferredPayload", deferred);
            startPayload = payload.toString();
        }
        setIntent(new Intent(getIntent()).putExtra(EXTRA_ACTION, BasePresenter.Actions.START).putExtra(EXTRA_PAYLOAD, startPayload));
        super.onCreate(savedInstanceState);

        webView = findViewById(R.id.webview);
        drawer = findViewById(R.id.drawer_layout);
        mainNav = findViewById(R.id.main_nav);
        navAdapter = new ListPickerAdapter(this, new ArrayList<AppMenuItem>(), R.layout.item_main_nav);
        ListView navList = findViewById(R.id.main_nav_list);
        navList.setAdapter(navAdapter);
        navList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppMenuItem item = (AppMenuItem) navAdapter.getItem(position);
                if (presenter != null && !item.isSeparator()) presenter.dispatchAction(item.getAction(), item.getPayload(), 0);
            }
        });
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                if (presenter != null) presenter.mainNavToggled(true);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (presenter != null) presenter.mainNavToggled(false);
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(new DrawerArrowDrawable(actionBar.getThemedContext()));
            actionBar.setHomeActionContentDescription(R.string.main_nav_open);
        }

        ViewCompat.setOnApplyWindowInsetsListener(webView, (v, insets) -> {
            updateWebViewInsets(insets);
            return insets;
        });
    }

    @Override
    protected void afterBoot(MobileApp app) {
        super.afterBoot(app);
        // On a booted app this runs within super.onCreate, before onCreate has found the views.
        webView = findViewById(R.id.webview);
        MetricReporting metrics = app.getComponents().get(MetricReporting.class);
        // Installed once per process: the handler forwards to the one it replaces.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ForwardErrorsHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new ForwardErrorsHandler(metrics));
            RxUtil.setupGlobalErrorHandler(null);
        }

        AuthJSInterface auth = (AuthJSInterface) app.getComponents().get(IAuthJSInterface.class);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page keeps the local server's request key in sessionStorage.
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new CTWebViewClient(presenter, auth.getSecretKey(), this));
        webView.setWebChromeClient(new WebChromeClient());
        webView.addJavascriptInterface(auth, "AppAuth");
        webView.addJavascriptInterface(this, "AppDispatch");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String[] requested = requestedAction(intent);
        if (requested != null) {
            whenStarted(() -> presenter.dispatchAction(requested[0], requested[1], 0));
        } else if (BasePresenter.Actions.START.equals(intent.getStringExtra(EXTRA_ACTION))) {
            // Back from sign-in while this screen stayed open: start over if still signed out.
            whenStarted(() -> presenter.dispatchAction(MainPresenter.Actions.MAIN_LOGIN_IF_NEEDED, null, 0));
        }
    }

    /**
     * The action and payload an intent stands for: a map to open, as the app's map details screen
     * asks in its "action" and "payload" extras (other apps can start this screen too, so no other
     * action is taken from extras); a web link
     * (main/handle-app-link), a geo: URI (main/handle-geo-link) or a file viewed or sent
     * (main/handle-content-link, with the file's text read here). Null for none, or for "start".
     */
    private String[] requestedAction(Intent intent) {
        String action = intent.getStringExtra(EXTRA_ACTION);
        if (action != null && !action.isEmpty()) {
            return MainPresenter.Actions.MAP_OPEN.equals(action) ? new String[] {action, intent.getStringExtra(EXTRA_PAYLOAD)} : null;
        }
        Uri uri = null;
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            uri = intent.getData();
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        if (uri == null || uri.getScheme() == null) return null;

        String scheme = uri.getScheme().toLowerCase(Locale.US);
        IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            payload.put("scheme", scheme);
            payload.put("server", uri.getAuthority() == null ? "" : uri.getAuthority().toLowerCase(Locale.US));
            IJSONArray segments = RuntimeProperties.getJSONProvider().getJSONArray();
            for (String segment : uri.getPathSegments()) segments.add(segment);
            payload.put("segments", segments);
            payload.put("fragment", uri.getFragment());
            return new String[] {MainPresenter.Actions.MAIN_HANDLE_APP_LINK, payload.toString()};
        }
        if ("geo".equals(scheme)) {
            // Parsing reads the label of "?q=" as plain text.
            payload.put("path", Uri.decode(uri.toString()));
            return new String[] {MainPresenter.Actions.MAIN_HANDLE_GEO_LINK, payload.toString()};
        }
        payload.put("path", uri.toString());
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("No stream for " + uri);
            payload.put("contents", IOUtils.toString(in, StandardCharsets.UTF_8));
            payload.put("error", false);
        } catch (IOException | RuntimeException e) {
            // Other apps' providers fail in many ways (missing file, no permission, bad URI).
            payload.put("error", true);
        }
        return new String[] {MainPresenter.Actions.MAIN_HANDLE_CONTENT_LINK, payload.toString()};
    }

    /**
     * Called by the page. Bridge calls arrive on a WebView thread and are handed to the UI thread.
     */
    @JavascriptInterface
    public void webDispatch(String action, String payload) {
        runOnUiThread(() -> {
            if (presenter != null) presenter.dispatchAction(action, payload, 0);
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.add_map_item).setVisible(showAddItem);
        menu.findItem(R.id.unlock_map).setVisible(showUnlock);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is the drawer button here, not Back.
        String action = item.getItemId() == android.R.id.home ? "top:main" : MENU_TO_ACTION.get(item.getItemId());
        if (action == null) return super.onOptionsItemSelected(item);
        if (presenter != null) presenter.dispatchAction(action, null, 0);
        return true;
    }

    @Override
    public void onBackPressed() {
        if (drawer.isDrawerVisible(mainNav)) {
            hideMainNav(null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected String getExportType() {
        return "Map Items";
    }

    @Override
    protected void dispatchExportFinish() {
        // MainPresenter keeps no state for an export, so there is nothing to report.
    }

    @Override
    public void executeJavascript(String js) {
        runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }

    @Override
    public void setUserAgent(String userAgent) {
        webView.getSettings().setUserAgentString(userAgent);
    }

    @Override
    public void loadUrl(URI url) {
        webView.loadUrl(url.toString());
    }

    @Override
    public void openWebpage(String url) {
        LoginActivity.launchInAppBrowser(this, url);
    }

    /**
     * Hands the page the window's system bar insets as CSS pixels in the variables --inset-top,
     * -right, -bottom and -left. Null re-applies the last insets, for a page that has just
     * (re)loaded.
     */
    public void updateWebViewInsets(WindowInsetsCompat insets) {
        if (insets != null) lastInsets = insets;
        if (lastInsets == null) return;
        Insets bars = lastInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        float density = getResources().getDisplayMetrics().density;
        executeJavascript(String.format(Locale.US, "(function(s){s.setProperty('--inset-top','%.1fpx');s.setProperty('--inset-right','%.1fpx');"
                + "s.setProperty('--inset-bottom','%.1fpx');s.setProperty('--inset-left','%.1fpx');})(document.documentElement.style);",
                bars.top / density, bars.right / density, bars.bottom / density, bars.left / density));
    }

    @Override
    public void showSearchDialog(boolean r) {
        EditText query = new EditText(this);
        query.setSingleLine();
        showDialog(new AlertDialog.Builder(this)
                .setTitle(R.string.main_search)
                .setView(query)
                .setPositiveButton(R.string.main_search, (d, which) -> {
                    IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject();
                    payload.put("query", query.getText().toString());
                    presenter.dispatchAction(MainPresenter.Actions.SEARCH_REQUEST, payload.toString(), 0);
                })
                .setNegativeButton("Cancel", null));
    }

    @Override
    public void showListPickerDialog(String title, List<AppMenuItem> options) {
        showListPickerDialog(title, options, null);
    }

    /**
     * Tapping an option dispatches its action and payload; leaving without a choice dispatches
     * cancelAction, when given.
     */
    @Override
    public void showListPickerDialog(String title, List<AppMenuItem> options, String cancelAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(title)
                .setAdapter(new ListPickerAdapter(this, options), (d, which) -> {
                    AppMenuItem option = options.get(which);
                    presenter.dispatchAction(option.getAction(), option.getPayload(), 0);
                });
        if (cancelAction != null) {
            builder.setOnCancelListener(d -> presenter.dispatchAction(cancelAction, "", 0));
        }
        showDialog(builder);
    }

    /**
     * Title and account (pairs of account id and label); the account picker shows only when there
     * is a choice. OK is offered only when some account can hold the map.
     */
    @Override
    public void showNewMapDialog(Pair<List<Pair<String, String>>, Boolean> accounts) {
        View content = getLayoutInflater().inflate(R.layout.dialog_new_map, null);
        EditText title = content.findViewById(R.id.new_map_title);
        Spinner account = content.findViewById(R.id.new_map_account);
        bindAccounts(account, content.findViewById(R.id.new_map_account_label), accounts.getFirst());
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Save Map")
                .setView(content)
                .setNegativeButton("Cancel", null);
        if (!accounts.getFirst().isEmpty()) {
            builder.setPositiveButton("Save", (d, which) -> {
                IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject();
                payload.put("title", title.getText().toString());
                payload.put("account", accounts.getFirst().get(account.getSelectedItemPosition()).getFirst());
                presenter.dispatchAction(MainPresenter.Actions.MAP_CREATE_USER_RESPONSE, payload.toString(), 0);
            });
        }
        showDialog(builder);
    }

    /**
     * Map code and optional access code, prefilled from hintJson ({"title","authCode"}) when
     * given, for the upstream server shown; the account picker shows only when there is a choice.
     */
    @Override
    public void showNewBookmarkDialog(String upstreamServer, Pair<List<Pair<String, String>>, Boolean> accounts, String hintJson) {
        View content = getLayoutInflater().inflate(R.layout.dialog_new_bookmark, null);
        ((TextView) content.findViewById(R.id.bookmark_server)).setText(upstreamServer);
        EditText code = content.findViewById(R.id.bookmark_code);
        EditText authCode = content.findViewById(R.id.bookmark_auth_code);
        Spinner account = content.findViewById(R.id.bookmark_account);
        bindAccounts(account, content.findViewById(R.id.bookmark_account_label), accounts.getFirst());
        if (hintJson != null) {
            IJSONObject hint = RuntimeProperties.getJSONProvider().getJSONObject(hintJson);
            code.setText(hint.getString("title", ""));
            authCode.setText(hint.getString("authCode", ""));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Add Map")
                .setView(content)
                .setNegativeButton("Cancel", null);
        if (!accounts.getFirst().isEmpty()) {
            builder.setPositiveButton("Add", (d, which) -> {
                IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject();
                payload.put("title", code.getText().toString().trim());
                payload.put("authCode", authCode.getText().toString().trim());
                payload.put("account", accounts.getFirst().get(account.getSelectedItemPosition()).getFirst());
                presenter.dispatchAction(MainPresenter.Actions.BOOKMARK_CREATE_USER_RESPONSE, payload.toString(), 0);
            });
        }
        showDialog(builder);
    }

    private void bindAccounts(Spinner spinner, View label, List<Pair<String, String>> accounts) {
        List<String> labels = new ArrayList<>();
        for (Pair<String, String> account : accounts) labels.add(account.getSecond());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        int visibility = accounts.size() > 1 ? View.VISIBLE : View.GONE;
        spinner.setVisibility(visibility);
        label.setVisibility(visibility);
    }

    @Override
    public void maybeDismissDialog() {
        dismissOpenDialog();
    }

    /**
     * Sign-in starts this screen again when it is done, so this one closes.
     */
    @Override
    public void login() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    public void showAddItemActionItem() {
        showAddItem = true;
        showUnlock = false;
        invalidateOptionsMenu();
    }

    @Override
    public void showUnlockMapActionItem() {
        showAddItem = false;
        showUnlock = true;
        invalidateOptionsMenu();
    }

    /**
     * Header: the map title (none for a blank map); rows: the map actions, then the navigation
     * items.
     */
    @Override
    public void updateMainNav(MainNavInfo info) {
        TextView title = findViewById(R.id.main_nav_title);
        title.setText(info.mapTitle);
        title.setVisibility(info.mapTitle == null ? View.GONE : View.VISIBLE);
        List<AppMenuItem> items = new ArrayList<>(info.mapActions);
        items.addAll(info.navigationMenuItems);
        navAdapter.refill(items);
    }

    @Override
    public void showMainNav() {
        drawer.openDrawer(mainNav, false);
    }

    /**
     * The drawer closes at once, so the task runs right after.
     */
    @Override
    public void hideMainNav(Runnable task) {
        drawer.closeDrawer(mainNav, false);
        if (presenter != null) presenter.mainNavToggled(false);
        if (task != null) task.run();
    }

    @Override
    public void shareLocation(String title, int[] uiBounds) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, title);
        startActivity(Intent.createChooser(intent, "Share location"));
    }

    /**
     * The screen's shorter side in pixels times the metres in a degree of latitude: a geo: link's
     * uncertainty u (metres) times 20 over this is the degrees per pixel at which 20 u fill that
     * side (Parsing.parseGeo).
     */
    @Override
    public int getMinDeviceResolution() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels) * METERS_PER_DEGREE;
    }
}
