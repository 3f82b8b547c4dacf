/*
 * Creates one random UUID per instance and exposes it to WebView JavaScript through the
 * getSecretKey bridge method.
 */
package org.welvavio.mobile;

import android.webkit.JavascriptInterface;

import java.util.UUID;

import org.welvavio.compatibility.IAuthJSInterface;

public class AuthJSInterface implements IAuthJSInterface {

    private String secretKey = UUID.randomUUID().toString();

    @Override
    @JavascriptInterface
    public String getSecretKey() {
        return secretKey;
    }

}
