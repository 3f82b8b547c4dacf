/*
 * Runs the team join flow inside a WebView and brings the user back to the main screen when it is
 * done. onCreate reads the offline account, signs a login URL whose redirect points at the group
 * signup page, and loads it. The page reports the outcome through the nativeBridge object. On
 * success the account is synced on an IO thread, and the result either returns the user to
 * MainActivity or shows an error dialog. The app, api, dao and account fields are set in onCreate
 * and read later by the bridge callbacks.
 */
package org.welvavio.mobile.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.dao.ICommonDAO;
import org.welvavio.common.model.UserAccount;
import org.welvavio.common.request.RequestProperties;
import org.welvavio.compatibility.IAPIClientProvider;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.mobile.CTApplication;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.R;

public class TeamJoinActivity extends AppCompatActivity {
    private WebView web = null;
    private MobileApp app = null;
    private ICommonDAO dao = null;
    private IAPIClientProvider api = null;

    private UserAccount account = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slides in from the right; finish plays the reverse slide.
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.activity_team_join);

        app = ((CTApplication)getApplication()).getApp();
        api = app.getComponents().get(IAPIClientProvider.class);
        dao = app.getDAO();
        // The DAO is opened only long enough to read the offline account, which the bridge uses
        // later for syncing.
        dao.open();
        account = dao.getOfflineAccount();
        dao.close();

        web = findViewById(R.id.webview);
        web.getSettings().setJavaScriptEnabled(true);
        // Multiple-window support makes the WebView call NativeWebChromeClient.onCreateWindow for
        // links that ask for a new window.
        web.getSettings().setSupportMultipleWindows(true);
        web.addJavascriptInterface(new NativeActionBridge(), "nativeBridge");
        // A plain WebViewClient keeps page navigation inside this WebView instead of handing it to
        // a browser.
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new NativeWebChromeClient());

        Intent intent = getIntent();
        String groupId = intent.getStringExtra("groupId");
        String groupJoinCode = intent.getStringExtra("groupJoinCode");
        // For example, groupId "g1" and join code "abc" give the redirect "/group/g1/signup/abc".
        String redirectUrl = "/group/" + groupId + "/signup/" + groupJoinCode;
        String loginUrl = "/account/signaturelogin";
        IJSONObject loginPayload = RuntimeProperties.getJSONProvider().getJSONObject();
        loginPayload.put("redirect", redirectUrl);
        loginPayload.put("app", true);

        // The offline account is set as the acting account before the signed URL is generated.
        RequestProperties.setActingAccount(account);
        String upstreamHost = RuntimeProperties.getUpstreamServer();
        Pair<String, String> pair = api.generateSignedAPIURL("GET", upstreamHost, loginUrl, loginPayload);
        // The first part of the pair is the base URL and the second is the query string, so they
        // are joined with "?".
        String signedUrl = pair.getFirst() + "?" + pair.getSecond();
        web.loadUrl(signedUrl);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    // This would happen on join success, navigate home.
    public void backToMainActivity() {
        // Opens MainActivity and closes this screen, for both the success and the error paths.
        startActivity(new Intent(this, MainActivity.class));
        finish();
        // Called after finish, so this bottom slide-out replaces the slide-back transition that
        // finish sets.
        this.overridePendingTransition(0, R.anim.slide_out_bottom);
    }

    // This would happen failure joining team, navigate home
    public void backToMainActivityWithError(String errorMessage) {
        // Callers reach this on the UI thread. The dialog cannot be dismissed by tapping outside
        // it, so OK is the only way out, and OK returns home.
        new AlertDialog.Builder(this)
                .setTitle("Error")
                .setMessage(errorMessage)
                .setCancelable(false)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        backToMainActivity();
                    }
                }).show();
    }

    private class NativeActionBridge {
        NativeActionBridge() {
        }

        @JavascriptInterface
        public void onSuccess() {
            // The account sync runs on the IO scheduler and its Boolean result is observed on the
            // main thread, so the navigation and the dialog run on the UI thread.
            Flowable.fromCallable(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    dao.open();
                    RequestProperties.setActingAccount(account);
                    dao.close();
                    // syncAccount returns a pair whose first element is the sync success flag.
                    return api.syncAccount(account).getFirst();
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean syncSuccess) throws Exception {
                            if (syncSuccess) {
                                backToMainActivity();
                            } else {
                                // The join itself has already succeeded at this point; only the
                                // follow-up sync failed.
                                backToMainActivityWithError("Joining the team succeeded but syncing your account did not. Team menus will appear in the app after a successful account sync.");
                            }
                        }
                    });
        }

        @JavascriptInterface
        public void onCancel() {
            finish();
        }

        @JavascriptInterface
        public void onError(final String errorMessage) {
            // Bridge calls come on the WebView's JavaScript thread; the dialog is shown on the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backToMainActivityWithError(errorMessage);
                }
            });
        }
    }

    private class NativeWebChromeClient extends WebChromeClient {

        public NativeWebChromeClient() { }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Open links requesting a new window in an external browser. A window that a script
            // opens, not a tapped link, has no link under the touch and is not opened.
            String link = view.getHitTestResult().getExtra();
            if (link == null) return false;
            // The link from the hit test is opened with ACTION_VIEW, so the system picks an app to
            // handle it.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivity(browserIntent);
            // Returning false tells the WebView that no new window was created, so the page stays
            // as it is.
            return false;
        }
    }

}
