package org.welvavio.mobile.activities;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView, keeping every script the app ran in the page (ShadowWebView keeps only
 * the last), so a test sees all the calls one action makes.
 */
@Implements(WebView.class)
public class JsLogWebViewShadow extends ShadowWebView {
    private final List<String> evaluated = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        evaluated.add(script);
        super.evaluateJavascript(script, callback);
    }

    public List<String> getEvaluated() {
        return evaluated;
    }
}
