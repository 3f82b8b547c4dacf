package org.welvavio.mobile.activities;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import org.welvavio.compatibility.ILogFactory;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.R;
import org.welvavio.mobile.presenter.GeoImageDetailsPresenter;

/**
 * Shows one map sheet: title, download size and whether it is on the device. Download, delete and
 * the download-in-progress indicator are toolbar items; opening on the map is a button.
 */
public class GeoImageDetailsActivity extends PresenterActivity<GeoImageDetailsPresenter> implements GeoImageDetailsPresenter.View {
    /**
     * Cached because the presenter may report actions before the options menu exists.
     */
    private int enabledActions;
    private boolean syncing;
    private Menu toolbarMenu;

    public GeoImageDetailsActivity() {
        super(R.layout.activity_geo_image_details);
    }

    @Override
    protected GeoImageDetailsPresenter buildPresenter(MobileApp app, ILogFactory logFactory) {
        return GeoImageDetailsPresenter.create(app, this, AndroidSchedulers.mainThread(), logFactory);
    }

    public void onButtonClick(View v) {
        presenter.dispatchAction(GeoImageDetailsPresenter.Actions.GEO_IMAGE_OPEN, null, v.getId());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_geo_image_details, menu);
        toolbarMenu = menu;
        updateMenuActions(enabledActions);
        indicateSyncProgress(syncing);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.download) {
            presenter.dispatchAction(GeoImageDetailsPresenter.Actions.DOWNLOAD, null, 0);
        } else if (id == R.id.delete) {
            presenter.dispatchAction(GeoImageDetailsPresenter.Actions.DELETE, null, 0);
        } else if (id == R.id.sync) {
            presenter.dispatchAction(GeoImageDetailsPresenter.Actions.RELOAD_DETAIL, null, 0);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void setGeoImageText(String title, String downloadableSize, String status) {
        ((TextView) findViewById(R.id.geo_image_title)).setText(title);
        ((TextView) findViewById(R.id.geo_image_size)).setText(downloadableSize);
        ((TextView) findViewById(R.id.geo_image_status)).setText(status);
    }

    @Override
    public void updateMenuActions(int mask) {
        enabledActions = mask;
        if (toolbarMenu != null) {
            toolbarMenu.findItem(R.id.download).setVisible((mask & GeoImageDetailsPresenter.ACTIONS_DOWNLOAD) > 0);
            toolbarMenu.findItem(R.id.delete).setVisible((mask & GeoImageDetailsPresenter.ACTIONS_DELETE) > 0);
            toolbarMenu.findItem(R.id.sync).setVisible((mask & GeoImageDetailsPresenter.ACTIONS_SYNC) > 0);
        }
        findViewById(R.id.open_button).setVisibility((mask & GeoImageDetailsPresenter.ACTIONS_OPEN) > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void indicateSyncProgress(boolean inProgress) {
        syncing = inProgress;
        animateMenuItemWithImageView(toolbarMenu, R.id.sync, R.anim.rotate_anim, inProgress ? R.layout.iv_sync_image_view : 0);
    }
}
