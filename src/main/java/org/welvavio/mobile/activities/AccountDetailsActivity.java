package org.welvavio.mobile.activities;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import org.welvavio.base.util.Formatting;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.R;
import org.welvavio.mobile.presenter.AccountDetailsPresenter;

/**
 * Shows the signed-in account with Sync and Sign-out buttons. Both buttons stay disabled until the
 * presenter has loaded the account.
 */
public class AccountDetailsActivity extends PresenterActivity<AccountDetailsPresenter> implements AccountDetailsPresenter.View {

    public AccountDetailsActivity() {
        super(R.layout.activity_account_details);
    }

    @Override
    protected AccountDetailsPresenter buildPresenter(MobileApp app, ILogFactory logFactory) {
        return AccountDetailsPresenter.create(app, this, AndroidSchedulers.mainThread(), logFactory);
    }

    public void onButtonClick(View v) {
        String action = v.getId() == R.id.sync_button ? AccountDetailsPresenter.Actions.SYNC : AccountDetailsPresenter.Actions.SIGN_OUT;
        presenter.dispatchAction(action, null, v.getId());
    }

    @Override
    public void setAccountName(String name) {
        ((TextView) findViewById(R.id.account_name)).setText(name);
    }

    @Override
    public void setUpdateTime(String server, long lastSyncTime) {
        ((TextView) findViewById(R.id.update_time)).setText(getString(R.string.account_synced_with, server, Formatting.fullTimeAutoYear(lastSyncTime)));
    }

    @Override
    public void setButtonsEnabled(boolean value) {
        findViewById(R.id.sync_button).setEnabled(value);
        findViewById(R.id.sign_out_button).setEnabled(value);
    }

    @Override
    public void gotoSignIn() {
        // The whole task goes, so the map screen that still holds the old account is not kept.
        startActivity(new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }
}
