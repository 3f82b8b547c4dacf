/*
 * Runs the sign-in screen. One layout holds three sections (reporting opt-in, server picker and
 * login completion), and the code switches between them by changing which sections are visible.
 * Taps become JSON payloads sent to the presenter as named actions, and the presenter answers
 * through the View callbacks. The login redirect comes back as a VIEW intent, either when the
 * screen is created or later through onNewIntent, and its query parameters go to the presenter as
 * the login response. The current section and whether the opt-in was shown are saved across
 * recreation, so Back and showReportingOptIn can restore the right section.
 */
package org.welvavio.mobile.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.net.URISyntaxException;
import java.util.Map;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.base.util.URLUtil;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.mobile.DrawableBitmapFactory;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.R;
import org.welvavio.mobile.presenter.LoginPresenter;

public class LoginActivity extends PresenterActivity<LoginPresenter> implements LoginPresenter.View {

    /**
     * Bundle key for hasShownReportingOptIn, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private final static String HAS_SHOWN_REPORTING_OPT_IN_KEY = "hasShownReportingOptIn";
    /**
     * Bundle key that stores the ViewMode constant's name, so valueOf can rebuild it.
     */
    private final static String CURRENT_VIEW_MODE_KEY = "currentViewMode";
    /**
     * Set only when the opt-in section is actually drawn. onBackPressed uses it to decide whether
     * Back from the server picker returns to the opt-in or leaves the screen.
     */
    private boolean hasShownReportingOptIn = false;
    /**
     * Starts at REPORTING_OPT_IN and is then set by each show method. After a restore,
     * showReportingOptIn checks it so the saved section is redrawn instead of the opt-in.
     */
    private ViewMode currentViewMode = ViewMode.REPORTING_OPT_IN;

    public LoginActivity() {
        super(R.layout.activity_login);
    }

    @Override
    protected LoginPresenter buildPresenter(MobileApp app, ILogFactory logFactory) {
        // Presenter results are observed on the main thread because the View callbacks change
        // widgets directly.
        return LoginPresenter.create(app, this, AndroidSchedulers.mainThread(), logFactory);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Other apps can start this screen too, for the sign-in link; no action is taken from
        // their extras, so the presenter begins with "start".
        getIntent().removeExtra(EXTRA_ACTION);
        super.onCreate(savedInstanceState);

        // Slides the screen in from the bottom; finish pairs this with a slide out to the bottom.
        overridePendingTransition(R.anim.slide_in_bottom, 0);

        if (savedInstanceState != null) {
            hasShownReportingOptIn = savedInstanceState.getBoolean(HAS_SHOWN_REPORTING_OPT_IN_KEY);
            // The default name covers a bundle that has no stored mode. Only names written by
            // onSaveInstanceState are expected here, since valueOf rejects any other string.
            currentViewMode = ViewMode.valueOf(savedInstanceState.getString(CURRENT_VIEW_MODE_KEY, ViewMode.REPORTING_OPT_IN.name()));
        }

        // Runs after the state is restored, so a redirect intent's showLoginCompletion replaces
        // the restored mode rather than being overwritten by it.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Covers a redirect delivered to an instance that is already running.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Handles the login redirect back into the app: the query parameters of the
        // returned url are passed on to the presenter as the login response.
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                // Switches to the completion section before parsing, so the screen shows
                // completion even if the url fails to parse.
                showLoginCompletion();
                try {
                    // If parsing throws, the stack trace is printed and no login response is
                    // dispatched.
                    Map<String, String> queryParams = URLUtil.parseQueryFromUrl(uri.toString());
                    // Without a presenter the response is dropped.
                    if (presenter != null) {
                        // Each query name becomes a JSON member; for example, a query of code=abc
                        // gives {"code":"abc"} if the parser maps each name to its value.
                        String payloadString = new Gson().toJson(queryParams);
                        // Passes 0 instead of a view id because no view started this action.
                        presenter.dispatchAction("account/handle_login_response", payloadString, 0);
                    }
                } catch (NullPointerException | URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Together with the next line, this lets onCreate rebuild both fields after recreation.
        outState.putBoolean(HAS_SHOWN_REPORTING_OPT_IN_KEY, hasShownReportingOptIn);
        outState.putString(CURRENT_VIEW_MODE_KEY, currentViewMode.name());
    }

    @Override
    public void onBackPressed() {
        // Back steps from the server picker to the opt-in only if the opt-in was shown; in every
        // other case it behaves as normal.
        if (hasShownReportingOptIn && currentViewMode.equals(ViewMode.SERVER_PICKER)) {
            currentViewMode = ViewMode.REPORTING_OPT_IN;
            showReportingOptIn();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void showReportingOptIn() {
        // If the mode has already moved past the opt-in, the current section is redrawn instead,
        // so a repeated call cannot take the user backwards.
        if (currentViewMode.equals(ViewMode.SERVER_PICKER)) {
            showServerPicker();
        } else if (currentViewMode.equals(ViewMode.LOGIN_COMPLETION)) {
            showLoginCompletion();
        } else {
            hasShownReportingOptIn = true;
            findViewById(R.id.server_picker_view).setVisibility(View.GONE);
            findViewById(R.id.usage_crash_reporting_view).setVisibility(View.VISIBLE);

            TextView text = findViewById(R.id.privacy_policy_link);
            // Set as an HTML anchor; LinkMovementMethod makes the link open when tapped.
            text.setText(Html.fromHtml("<a href=\"https://maps.example/about/privacy-policy/\">Privacy Policy</a>"));
            text.setMovementMethod(LinkMovementMethod.getInstance());

            // The QR quick start is shown only in the server-picker section.
            findViewById(R.id.qr_quick_start).setVisibility(View.GONE);
        }
    }

    public void onClickDeclineReportingButton(View view) {
        recordSeenReportingOptIn(view, false);
    }

    public void onClickAcceptReportingButton(View view) {
        recordSeenReportingOptIn(view, true);
    }

    /**
     * Sends a payload such as {"acceptReporting":false} along with the id of the button that was
     * tapped.
     */
    private void recordSeenReportingOptIn(View view, boolean acceptReporting) {
        IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject();
        payload.put("acceptReporting", acceptReporting);
        presenter.dispatchAction("account/set_seen_reporting_opt_in", payload.toString(), view.getId());
    }

    @Override
    public void showServerPicker() {
        // Does not change hasShownReportingOptIn, so Back returns to the opt-in only if it was
        // drawn earlier.
        currentViewMode = ViewMode.SERVER_PICKER;

        findViewById(R.id.usage_crash_reporting_view).setVisibility(View.GONE);
        findViewById(R.id.server_picker_view).setVisibility(View.VISIBLE);

        TextView text = findViewById(R.id.privacy_policy_link);
        // The privacy link belongs only to the opt-in section, so its text is cleared here.
        text.setText("");

        findViewById(R.id.qr_quick_start).setVisibility(View.VISIBLE);
    }

    public void onClickSarSignInButton(View view) {
        signIn(view, "SAR");
    }

    public void onClickCalSignInButton(View view) {
        signIn(view, "CAL");
    }

    public void onClickQRCode(View v) {
        startActivity(new Intent(this, LoginQRScannerActivity.class));
    }

    /**
     * For example, the SAR button sends {"serverMode":"SAR","defaultName":"<manufacturer>
     * <model>"} with its own view id.
     */
    public void signIn(View view, String serverMode) {
        IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject();
        payload.put("serverMode", serverMode);
        payload.put("defaultName", getDeviceName());
        presenter.dispatchAction("account:sign_in", payload.toString(), view.getId());
    }

    @Override
    public void launchInAppBrowser(String loginURL) {
        launchInAppBrowser(this, loginURL);
    }

    /**
     * Static so it can be called with any Context, not only from this activity.
     */
    public static void launchInAppBrowser(Context context, String loginURL) {
        Uri uri = Uri.parse(loginURL);
        try {

            Drawable drawable = DrawableCompat.wrap(context.getDrawable(R.drawable.ic_nav_back));
            // The back arrow is tinted white and later turned into a bitmap for the Custom Tab's
            // close button.
            drawable.setTint(context.getResources().getColor(android.R.color.white));

            // Toolbar and navigation bar colours come from theme attributes, so the tab matches
            // the app's theme.
            CustomTabColorSchemeParams.Builder customColorSchemeBuilder = new CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(getThemeColor(context, R.attr.colorPrimary))
                    .setSecondaryToolbarColor(getThemeColor(context, R.attr.colorPrimary))
                    .setNavigationBarColor(getThemeColor(context, android.R.attr.navigationBarColor))
                    .setNavigationBarDividerColor(getThemeColor(context, android.R.attr.navigationBarDividerColor));

            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder()
                    .setDefaultColorSchemeParams(customColorSchemeBuilder.build())
                    .setShowTitle(true)
                    .setCloseButtonIcon(DrawableBitmapFactory.bitmapFromDrawable(drawable))
                    .setStartAnimations(context, R.anim.slide_in_right, R.anim.slide_out_left)
                    .setExitAnimations(context,R.anim.slide_in_left, R.anim.slide_out_right);

            CustomTabsIntent customTabsIntent = builder.build();
            // Throws ActivityNotFoundException when no app can show a Custom Tab, which leads to
            // the plain-browser fallback.
            customTabsIntent.launchUrl(context, uri);
        } catch (ActivityNotFoundException e) {
            //Custom tabs not supported .. try regular open with a browser.
            try {
                // If no app handles a plain VIEW intent either, a dialog reports the failure and
                // nothing else happens.
                context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e1) {
                new AlertDialog.Builder(context).setMessage("Could not start a web browser.").show();
            }
        }
    }

    public void showLoginCompletion() {
        // Hides every other section, because login completion has no controls of its own.
        currentViewMode = ViewMode.LOGIN_COMPLETION;

        findViewById(R.id.usage_crash_reporting_view).setVisibility(View.GONE);
        findViewById(R.id.server_picker_view).setVisibility(View.GONE);
        findViewById(R.id.qr_quick_start).setVisibility(View.GONE);

        TextView text = findViewById(R.id.privacy_policy_link);
        text.setText("");
    }

    @Override
    public String getDeviceName() {
        // Used as the default account name in the sign-in payload, in the form "<manufacturer>
        // <model>".
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the slide-to-bottom exit animation applies to this screen.
        overridePendingTransition(0, R.anim.slide_out_bottom);
    }

    @Override
    public void finishLogin() {
        // Starts the "Main" target before closing this screen.
        launch("Main", null, null);
        finish();
    }

    @Override
    public void finishLoginWithError(String reason) {
        // The dialog cannot be cancelled, so pressing OK is the only way out, and it still goes
        // through finishLogin to the main screen.
        new AlertDialog.Builder(this)
                .setTitle("Login Error")
                .setMessage(reason)
                .setCancelable(false)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishLogin();
                    }
                })
                .show();
    }

    /**
     * The three sections of the layout; the constant names are saved in the Bundle.
     */
    private enum ViewMode {
        REPORTING_OPT_IN, SERVER_PICKER, LOGIN_COMPLETION
    }
}
