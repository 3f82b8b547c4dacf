/*
 * WebViewClient for the app's main web content. It keeps navigation inside the WebView except for
 * two host patterns, which go to an external viewer. It reports each main-frame load outcome to
 * the presenter as a "web:finished" action. It also injects the JS auth key into session storage
 * on pages served by the local embedded server, and refreshes the activity's insets at load start
 * and finish when an activity was given.
 */
package org.welvavio.mobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.mobile.activities.MainActivity;
import org.welvavio.mobile.presenter.BasePresenter;

import java.net.URI;

public class CTWebViewClient extends WebViewClient {
    private final BasePresenter presenter;
    private final String authKey;
    private final MainActivity activity;
    /**
     * Set when the main frame gets an HTTP error, so onPageFinished does not send a second
     * "web:finished" for that load. Cleared after each finish.
     */
    private boolean mainFrameHttpError;

    public CTWebViewClient(BasePresenter presenter, String authKey) {
        this(presenter, authKey, null);
    }

    public CTWebViewClient(BasePresenter presenter, String authKey, MainActivity activity) {
        this.presenter = presenter;
        this.authKey = authKey;
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();

        // This is a substring test anywhere in the URL, so a matching path or query also opens
        // externally. Both branches return true, which tells the WebView this method has handled
        // the navigation.
        if(url.contains("blogspot.com") || url.contains("//training.mapapp.example")) {
            Intent i = new Intent(Intent.ACTION_VIEW, request.getUrl());
            view.getContext().startActivity(i);
            return true;
        } else {
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // A successful load dispatches an empty payload. After an error the status payload has
        // already been sent, so this step only resets the flag.
        if (!mainFrameHttpError) presenter.dispatchAction("web:finished", "{}", 0);
        mainFrameHttpError = false;
        if (activity != null) activity.updateWebViewInsets(null);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Errors on subresources such as images or scripts are ignored; only the page itself
        // counts.
        if(!request.isForMainFrame()) return;
        mainFrameHttpError = true;

        IJSONObject obj = RuntimeProperties.getJSONProvider().getJSONObject();
        // A 404 on the main page, for example, dispatches {"status":404}.
        obj.put("status", Integer.valueOf(errorResponse.getStatusCode()));
        presenter.dispatchAction("web:finished", obj.toString(), 0);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (isLocalServerUrl(view, url)) {
            // The key is injected at page start, and only for the local server's origin, so remote
            // pages loaded in this WebView do not receive it.
            view.evaluateJavascript("sessionStorage.jsRequestKey = '" + authKey + "';", null);
        }
        if (activity != null) activity.updateWebViewInsets(null);
    }

    private boolean isLocalServerUrl(WebView view, String url) {
        if (url == null) return false;
        Context ctx = view.getContext().getApplicationContext();
        if (!(ctx instanceof CTApplication)) return false;
        MobileApp app = ((CTApplication) ctx).getApp();
        if (app == null) return false;
        URI local = app.getLocalUrl();
        Uri uri = Uri.parse(url);
        return local.getScheme().equalsIgnoreCase(uri.getScheme())
                && local.getHost().equalsIgnoreCase(uri.getHost())
                && local.getPort() == uri.getPort();
    }
}
