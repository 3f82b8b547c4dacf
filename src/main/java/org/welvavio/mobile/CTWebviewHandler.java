/*
 * Loads a fixed URL into a WebView when exec is called, synchronously on the caller's thread.
 */
package org.welvavio.mobile;

import android.webkit.WebView;

public class CTWebviewHandler extends CTSyncHandler {

    private WebView webview;
    private String location;

    public CTWebviewHandler(WebView webview, String location) {
        this.webview = webview;
        this.location = location;
    }

    @Override
    public void exec() {
        webview.loadUrl(location);
    }
}
