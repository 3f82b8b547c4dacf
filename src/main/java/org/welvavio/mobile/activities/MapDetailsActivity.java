/*
 * Shows the details of one map and turns button taps, toolbar items and list-picker choices into
 * presenter actions. The presenter sends the map's texts and times and a bitmask of enabled
 * actions. The mask is stored because the options menu may be created after the presenter's first
 * call, and onCreateOptionsMenu applies it again. Opening a map returns to MainActivity and passes
 * an action and a JSON payload as extras.
 */
package org.welvavio.mobile.activities;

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

import androidx.appcompat.app.AlertDialog;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

import org.welvavio.base.util.Formatting;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.R;
import org.welvavio.mobile.adapters.ListPickerAdapter;
import org.welvavio.mobile.model.AppMenuItem;
import org.welvavio.mobile.presenter.MapDetailsPresenter;

public class MapDetailsActivity extends PresenterActivity<MapDetailsPresenter> implements MapDetailsPresenter.View {

    /**
     * Maps toolbar item ids to presenter actions. Delete is listed here but is caught first in
     * onOptionsItemSelected so it can be confirmed.
     */
    private static final SparseArray<String> MENU_TO_ACTION;
    /**
     * The last mask received, applied again when the menu is created later.
     */
    private int enabledActions;
    /**
     * Null until onCreateOptionsMenu runs; updateMenuActions skips the menu while it is null.
     */
    private Menu toolbarMenu;
    static {
        SparseArray<String> tempMap = new SparseArray<>();
        tempMap.put(R.id.delete, "map/delete");
        tempMap.put(R.id.share, "map/share");
        tempMap.put(R.id.sync, "map/sync");
        MENU_TO_ACTION = tempMap;
    }

    public MapDetailsActivity() {
        super(R.layout.activity_map_details);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both buttons stay hidden until the presenter's mask turns them on.
        this.findViewById(R.id.open_button).setVisibility(View.GONE);
        this.findViewById(R.id.qr_button).setVisibility(View.GONE);
    }

    public void onButtonClick(View v) {
        // Any view wired to this handler must carry a tag under R.id.action, because toString is
        // called on that tag.
        String action = v.getTag(R.id.action).toString();
        presenter.dispatchAction(action, null, v.getId());
    }

    @Override
    public void gotoMap(String id) {
        // With CLEAR_TOP, if MainActivity is already in the task, the activities above it are
        // closed and it receives this intent.
        Intent intent = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("action", "map/open");
        // Quotes the id so the payload is a JSON string; for example, id abc becomes "abc" with
        // the quotes.
        intent.putExtra("payload", "\"" + id + "\"");
        startActivity(intent);
    }

    @Override
    public void launchSharing(String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Lets the share chooser open as its own document in recents.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(intent, "Share map"));
    }

    @Override
    public void updateMenuActions(int enabledActions) {
        this.enabledActions = enabledActions;

        if (toolbarMenu != null) {
            // Each item is visible when its bit is set; for example, a mask of
            // ACTIONS_SHARE|ACTIONS_SYNC shows share and sync and hides delete.
            toolbarMenu.findItem(R.id.share).setVisible((MapDetailsPresenter.ACTIONS_SHARE & enabledActions) > 0);
            toolbarMenu.findItem(R.id.delete).setVisible((MapDetailsPresenter.ACTIONS_DELETE & enabledActions) > 0);
            toolbarMenu.findItem(R.id.sync).setVisible((MapDetailsPresenter.ACTIONS_SYNC & enabledActions) > 0);
        }

        // The buttons are updated even when the menu does not exist yet.
        findViewById(R.id.open_button).setVisibility((MapDetailsPresenter.ACTIONS_OPEN & enabledActions) > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.qr_button).setVisibility((MapDetailsPresenter.ACTIONS_QR & enabledActions) > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected MapDetailsPresenter buildPresenter(MobileApp app, ILogFactory logFactory) {
        return MapDetailsPresenter.create(app, this, AndroidSchedulers.mainThread(), logFactory);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_map_details, menu);
        toolbarMenu = menu;
        // Applies the stored mask, because the presenter may have called updateMenuActions before
        // the menu existed.
        updateMenuActions(enabledActions);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        String action = MENU_TO_ACTION.get(itemId);
        // Delete is checked before the map lookup so it goes through a confirmation rather than
        // being dispatched straight away.
        if (itemId == R.id.delete) {
            showConfirm("Delete this map?","map/delete", null);
        } else if (action != null) {
            presenter.dispatchAction(action, null, 0);
        } else {
            // Items with no mapping are passed to the superclass.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void setMapText(String title, String comments) {
        TextView headlineView = findViewById(R.id.map_title);
        // A null or empty title shows an italic placeholder instead.
        if (title == null || title.length() == 0) {
            SpannableString gradeString = new SpannableString("Unnamed map");
            gradeString.setSpan(new StyleSpan(Typeface.ITALIC), 0, gradeString.length(), 0);
            headlineView.setText(gradeString);
        } else {
            headlineView.setText(title);
        }

        TextView commentsView = findViewById(R.id.comments);
        commentsView.setText(comments);
        // The comments view is hidden when the text is null or empty.
        commentsView.setVisibility((comments == null || comments.length() == 0) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setOwner(String owner) {
        TextView accountTextView = findViewById(R.id.account);
        accountTextView.setText(owner);
        // Only null hides the owner and its label; an empty string still shows both.
        int visibility = (owner == null) ? View.GONE : View.VISIBLE;
        accountTextView.setVisibility(visibility);
        findViewById(R.id.account_label).setVisibility(visibility);
    }

    @Override
    public void setPermission(String permission) {
        TextView permissionsTextView = findViewById(R.id.permission);
        permissionsTextView.setText(permission);
        int visibility = (permission == null) ? View.GONE : View.VISIBLE;
        permissionsTextView.setVisibility(visibility);
        findViewById(R.id.permission_label).setVisibility(visibility);
    }

    @Override
    public void setLocation(String link) {
        TextView typeTextView = findViewById(R.id.link);
        typeTextView.setText(link);
        int visibility = (link == null) ? View.GONE : View.VISIBLE;
        typeTextView.setVisibility(visibility);
        findViewById(R.id.link_label).setVisibility(visibility);
    }

    @Override
    public void setTimes(Long savedAt, Long syncedAt) {
        TextView updateTimesTextView = findViewById(R.id.update_times);
        updateTimesTextView.setText(Formatting.fullTimeAutoYear(savedAt));

        TextView syncTimeTextView = findViewById(R.id.sync_time);
        // A null sync time shows "Never"; savedAt is passed to Formatting as it is.
        syncTimeTextView.setText(syncedAt == null ? "Never" : Formatting.fullTimeAutoYear(syncedAt));
    }

    @Override
    public void indicateSyncProgress(boolean showProgress) {
        // Showing progress passes the rotating sync layout; stopping it passes 0.
        int layout = showProgress ? R.layout.iv_sync_image_view : 0;
        animateMenuItemWithImageView(toolbarMenu, R.id.sync, R.anim.rotate_anim, layout);
    }

    @Override
    public void showListPickerDialog(String caption, List<AppMenuItem> options) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(caption)
                .setAdapter(new ListPickerAdapter(this, options),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        // The tapped position indexes the same list the adapter was built from.
                        AppMenuItem option = options.get(item);
                        presenter.dispatchAction(option.getAction(), option.getPayload(), 0);

                    }
                })
                .setNegativeButton("Cancel", null);
        AlertDialog actionDialog = builder.create();
        actionDialog.show();
    }
}
