/*
 * Shows one track's details and turns the user's taps into presenter actions. The presenter fills
 * the title, location and update time, and it sets which actions are enabled through a bitmask.
 * Taps on menu items and tagged buttons become action strings sent to the presenter. The bitmask
 * is stored so that a menu created later still matches it. Export support comes from
 * ExportActivity through the list picker dialog, the export type and the finish action.
 */
package org.welvavio.mobile.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

import org.welvavio.base.util.Formatting;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.R;
import org.welvavio.mobile.adapters.ListPickerAdapter;
import org.welvavio.mobile.model.AppMenuItem;
import org.welvavio.mobile.presenter.TrackDetailsPresenter;

public class TrackDetailsActivity extends ExportActivity<TrackDetailsPresenter> implements TrackDetailsPresenter.View {
    /**
     * Maps menu and view ids to presenter actions; menu ids that are not here fall through to the
     * superclass.
     */
    private static final SparseArray<String> MENU_TO_ACTION = new SparseArray<>();
    /**
     * Bit 1 is the open button, 2 is show, 4 is hide and 8 is share. For example, 10 (8|2) shows
     * share and show and hides hide and the open button.
     */
    private int enabledActions;
    /**
     * Null until onCreateOptionsMenu runs.
     */
    private Menu toolbarMenu;

    static {
        MENU_TO_ACTION.put(R.id.open_button, "track/center");
        MENU_TO_ACTION.put(R.id.share, "track/share");
        MENU_TO_ACTION.put(R.id.show, "track/show");
        MENU_TO_ACTION.put(R.id.hide, "track/hide");
    }

    public TrackDetailsActivity() {
        super(R.layout.activity_track_details);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hidden until the presenter enables bit 1 through updateMenuActions.
        findViewById(R.id.open_button).setVisibility(View.GONE);
    }

    public void onButtonClick(View view) {
        // The action string is the view's tag stored under R.id.action, and the view id is passed
        // along with it.
        String key = view.getTag(R.id.action).toString();
        presenter.dispatchAction(key, null, view.getId());
    }

    @Override
    public void launchSharing(String title, String text) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // The new-document flag lets the share chooser open as its own task in the recents list.
        share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        share.putExtra(Intent.EXTRA_SUBJECT, title);
        share.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(share, "Share track"));
    }

    @Override
    public void updateMenuActions(int enabledActions) {
        this.enabledActions = enabledActions;
        // The menu may not exist yet; the mask is saved above and applied again when
        // onCreateOptionsMenu runs.
        if (toolbarMenu != null) {
            toolbarMenu.findItem(R.id.share).setVisible((enabledActions & 8) > 0);
            toolbarMenu.findItem(R.id.show).setVisible((enabledActions & 2) > 0);
            toolbarMenu.findItem(R.id.hide).setVisible((enabledActions & 4) > 0);
        }
        findViewById(R.id.open_button).setVisibility((enabledActions & 1) > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected TrackDetailsPresenter buildPresenter(MobileApp app, ILogFactory logFactory) {
        return TrackDetailsPresenter.create(app, this, AndroidSchedulers.mainThread(), logFactory);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_track_details, menu);
        toolbarMenu = menu;
        // Applies any mask the presenter sent before the menu existed.
        updateMenuActions(enabledActions);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        // Returns true for home and for mapped items; other items are left to the superclass.
        if (menuId == android.R.id.home) {
            onBackPressed();
        } else if (MENU_TO_ACTION.get(menuId) == null) {
            return super.onOptionsItemSelected(item);
        } else {
            presenter.dispatchAction(MENU_TO_ACTION.get(menuId), null, 0);
        }
        return true;
    }

    @Override
    public void setTrackText(String title) {
        TextView view = findViewById(R.id.track_title);
        // A null or empty title is shown as "Unnamed track" in italics.
        if (title == null || title.length() == 0) {
            SpannableString spanString = new SpannableString("Unnamed track");
            spanString.setSpan(new StyleSpan(Typeface.ITALIC), 0, spanString.length(), 0);
            view.setText(spanString);
        } else {
            view.setText(title);
        }
    }

    @Override
    public void setLocation(String url) {
        TextView view = findViewById(R.id.link);
        view.setText("Location: " + url);
        // A null url hides the location line.
        view.setVisibility(url == null? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTimes(Long updatedTime) {
        TextView view = findViewById(R.id.update_times);
        String text = Formatting.fullTimeAutoYear(updatedTime);
        view.setText(text);
    }

    @Override
    public void showListPickerDialog(String title, List<AppMenuItem> items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
            .setAdapter(new ListPickerAdapter(this, items), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the index of the tapped row, in the same order as items given to
                    // the adapter.
                    AppMenuItem item = items.get(which);
                    presenter.dispatchAction(item.getAction(), item.getPayload(), 0);
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling the picker still dispatches the export finish action to the
                    // presenter.
                    dispatchExportFinish();
                }
            });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected String getExportType() {
        // Export type name this activity gives ExportActivity.
        return "Track";
    }

    @Override
    protected void dispatchExportFinish() {
        presenter.dispatchAction("track/export/finish", null, 0);
    }

}
