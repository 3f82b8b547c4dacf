package org.welvavio.mobile.activities;

import android.os.Bundle;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import org.welvavio.compatibility.ILogFactory;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.R;
import org.welvavio.mobile.presenter.LoginQRScannerPresenter;
import org.welvavio.mobile.presenter.QRScannerPresenter;

/**
 * The scanner offered before sign-in: the same camera screen, with a presenter that accepts only
 * event or team signup codes and continues the guest sign-in in the browser.
 */
public class LoginQRScannerActivity extends QRScannerActivity implements LoginQRScannerPresenter.View {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.scan_hint)).setText(R.string.qr_login_hint);
    }

    @Override
    protected QRScannerPresenter buildPresenter(MobileApp app, ILogFactory logFactory) {
        return LoginQRScannerPresenter.create(app, this, AndroidSchedulers.mainThread(), logFactory);
    }

    @Override
    public void launchInAppBrowser(String url) {
        LoginActivity.launchInAppBrowser(this, url);
    }
}
