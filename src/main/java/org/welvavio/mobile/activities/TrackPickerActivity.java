/*
 * Shows the track list and turns user gestures into presenter actions through
 * presenter.dispatchAction, each with an action name and a payload. refreshList builds the adapter
 * and its listeners on its first call and only refills the adapter after that. A modal
 * multi-select mode keeps a placeholder check at position -1 alongside the real row checks, and it
 * shows the bottom bar while at least one real row is checked. The bottom bar then gathers the
 * selected rows' payloads into one JSON array. Sharing, cancelled pickers and failed syncs close
 * the export through dispatchExportFinish.
 */
package org.welvavio.mobile.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomappbar.BottomAppBar;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.R;
import org.welvavio.mobile.adapters.ListPickerAdapter;
import org.welvavio.mobile.model.AppMenuItem;
import org.welvavio.mobile.presenter.TrackPickerPresenter;

/**
 * Activity for the track screen.
 */
public class TrackPickerActivity extends ExportActivity<TrackPickerPresenter> implements TrackPickerPresenter.View {
    /**
     * Request code that links the share chooser started in shareLink to its result in
     * onActivityResult.
     */
    private static final int SHARE_LINK_CODE = 8;
    /**
     * Maps bottom-bar menu ids to the action names sent to the presenter; the bottom-bar listener
     * leaves any id missing from this map unhandled.
     */
    private static final SparseArray<String> BOTTOM_NAV_MENU_TO_ACTION;
    /**
     * Menu of the current multi-select action mode, kept so the select-all and select-none items
     * can be swapped.
     */
    private Menu actionMenu;
    /**
     * Set in refreshList, so refreshList must have run before a bottom-bar item is clicked,
     * because the bottom-bar listener reads this field.
     */
    private ListPickerAdapter adapter;
    private BottomAppBar bottomAppBar;
    private ListView listView;
    /**
     * Kept from onCreateOptionsMenu so indicateSyncProgress can animate the sync item; it stays
     * null until the options menu is created.
     */
    private Menu topAppBarMenu;

    static {
        final SparseArray<String> tempMap = new SparseArray<>();
        tempMap.put(R.id.show, "tracklist/show");
        tempMap.put(R.id.hide, "tracklist/hide");
        tempMap.put(R.id.export, "tracklist/export");
        tempMap.put(R.id.share, "tracklist/share");
        BOTTOM_NAV_MENU_TO_ACTION = tempMap;
    }

    public TrackPickerActivity() {
        super(R.layout.activity_list_picker);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bottomAppBar = findViewById(R.id.bottom_app_bar);
        bottomAppBar.replaceMenu(R.menu.menu_track_actions);
        bottomAppBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                final int menuId = item.getItemId();
                // An unmapped id returns false, which reports the click as unhandled.
                if (BOTTOM_NAV_MENU_TO_ACTION.get(menuId) == null) {
                    return false;
                }
                final IJSONArray payload = RuntimeProperties.getJSONProvider().getJSONArray();
                // The selected ids are list positions recorded by
                // ListPickerAdapter.toggleSelection, and they come out in set order, not
                // necessarily in list order.
                for (final Integer integer : adapter.getSelectedIds()) {
                    final int id = integer; // skip the -1 placeholder selection
                    if (id == -1) {
                        continue;
                    }
                    final String trackCodeJson = ((AppMenuItem) listView.getItemAtPosition(id)).getPayload();
                    // Drops the first and last character of each payload, so a quoted payload
                    // "\"t1\"" is added as t1.
                    payload.add(trackCodeJson.substring(1, trackCodeJson.length() - 1));
                }
                // One dispatch carries the codes of all selected rows.
                presenter.dispatchAction(BOTTOM_NAV_MENU_TO_ACTION.get(menuId), payload.toString(), 0);
                return true;
            }
        });
    }

    @Override
    protected TrackPickerPresenter buildPresenter(final MobileApp app, final ILogFactory logFactory) {
        // The presenter gets the main-thread scheduler, because its view callbacks here touch
        // widgets.
        return TrackPickerPresenter.create(app, this, AndroidSchedulers.mainThread(), logFactory);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_track_picker, menu);
        topAppBarMenu = menu;
        return true;
    }

    @Override public boolean onOptionsItemSelected(final MenuItem item) {
        switch(item.getItemId()) {
            case R.id.sync:
                presenter.dispatchAction("tracklist/sync", "", 0);
                return true;
            case R.id.list_multi_select:
                // Looks up the list view directly instead of reading the field, so this branch
                // does not depend on refreshList having stored it.
                final ListView listView = findViewById(R.id.list);
                // In multiple-modal mode, checking the -1 placeholder starts the selection action
                // mode; after that only rows that show the ic_list_visible icon are pre-checked.
                listView.setItemChecked(-1, true);
                for(int i =0; i < listView.getCount(); i++) {
                    final AppMenuItem listItem = (AppMenuItem) listView.getItemAtPosition(i);
                    if("ic_list_visible".equals(listItem.getIcon())) {
                        listView.setItemChecked(i, true);
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Any result from the share chooser, including a cancel, ends the export.
        if (requestCode == SHARE_LINK_CODE) {
            dispatchExportFinish();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void refreshList(final List<AppMenuItem> newList) {
        listView = findViewById(R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        // The first call creates the adapter and installs every listener once. Later calls take
        // the else branch and refill the existing adapter, which keeps those listeners.
        if (listView.getAdapter() == null) {
            adapter = new ListPickerAdapter(this, newList);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                    final AppMenuItem selectedItem = (AppMenuItem) parent.getItemAtPosition(position);
                    // A plain tap sends the row's own action and payload.
                    presenter.dispatchAction(selectedItem.getAction(), selectedItem.getPayload(), 0);
                }
            });
            final ListPickerAdapter.MoreActionsListener moreActionsListener = new ListPickerAdapter.MoreActionsListener() {
                @Override
                public void onClickMore(final View view, final String key, final String payloadJson) {
                    presenter.dispatchAction(key, payloadJson, 0);
                }
            };
            adapter.setMoreListener(moreActionsListener);
            listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                @Override
                public void onItemCheckedStateChanged(final ActionMode mode, final int position, final long id, final boolean checked) {
                    // getCheckedItemCount also counts the placeholder, so one is subtracted: the
                    // placeholder plus two rows gives "2 Selected".
                    mode.setTitle(listView.getCheckedItemCount() - 1 + " Selected");
                    // Also called for position -1, so the adapter's selection set can hold -1.
                    adapter.toggleSelection(position);
                    if (position != -1) {
                        // Sets the placeholder again after each real change. The bar shows only
                        // when the count exceeds one: for example, a count of 2 means the
                        // placeholder plus one real row.
                        listView.setItemChecked(-1, true);
                        bottomAppBar.setVisibility(listView.getCheckedItemCount() > 1 ? View.VISIBLE : View.GONE);
                    }
                }

                @Override
                public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
                    mode.getMenuInflater().inflate(R.menu.menu_list_multi_select, menu);
                    actionMenu = menu;
                    // During selection, rows that are bound again get no more-action click
                    // handlers, because getView reads the listener when it binds a row.
                    adapter.setMoreListener(null);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
                    return true;
                }

                @Override
                public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
                    final int itemId = item.getItemId();
                    if (itemId == R.id.select_all || itemId == R.id.select_none) {
                        final boolean select_all = item.getItemId() == R.id.select_all;
                        for (int i = 0; i < listView.getCount(); i++) {
                            // Only rows in the opposite state are changed, because each change
                            // also goes through onItemCheckedStateChanged, which toggles the
                            // adapter's selection.
                            if (listView.isItemChecked(i) != select_all) {
                                listView.setItemChecked(i, select_all);
                            }
                        }
                        // After select-all only select-none is offered, and after select-none only
                        // select-all.
                        actionMenu.findItem(R.id.select_all).setVisible(!select_all);
                        actionMenu.findItem(R.id.select_none).setVisible(select_all);
                        return true;
                    }
                    // Other action-mode items are left unhandled.
                    return false;
                }

                @Override
                public void onDestroyActionMode(final ActionMode mode) {
                    // Restores the more-action listener, empties the adapter's selection and hides
                    // the bottom bar when selection ends.
                    adapter.setMoreListener(moreActionsListener);
                    adapter.clearSelections();
                    findViewById(R.id.bottom_app_bar).setVisibility(View.GONE);
                }
            });
        } else
            ((ListPickerAdapter) listView.getAdapter()).refill(newList);
    }

    @Override
    public void showListPickerDialog(final String title, final List<AppMenuItem> items) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A tap at index which reads the same items list that backs the dialog adapter, then
        // dispatches that item's action.
        builder.setTitle(title).setAdapter(new ListPickerAdapter(this, items), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                final AppMenuItem item = items.get(which);
                presenter.dispatchAction(item.getAction(), item.getPayload(), 0);
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Cancelling the picker ends the export.
                dispatchExportFinish();
            }
        });

        // Create the AlertDialog object and show it
        final AlertDialog ad = builder.create();
        ad.show();
    }


    @Override
    public void shareLink(final String title, final String link) {
        final Intent linkIntent = new Intent(Intent.ACTION_SEND);
        linkIntent.setType("text/plain");
        linkIntent.putExtra(Intent.EXTRA_TITLE, title);
        linkIntent.putExtra(Intent.EXTRA_TEXT, link);
        startActivityForResult(Intent.createChooser(linkIntent, "Share Link"), SHARE_LINK_CODE);
    }

    /**
     * The OK button only dismisses the dialog. A Cancel button is added only when cancel is true,
     * and it also ends the export.
     */
    private void alertShareFailure(final String title, final String message, final Boolean cancel) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(message).setPositiveButton("OK", null);
        if (cancel)
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dispatchExportFinish();
                }
            });
        // Create the AlertDialog object and show it
        final AlertDialog ad = builder.create();
        ad.show();
    }

    @Override
    public void alertSyncFailure(final String trackTitle) {
        // A sync failure always offers Cancel, so the user can end the export from here.
        alertShareFailure("Unable to Sync Requested Track(s)", "Could not sync track '" + trackTitle + "'", true);
    }

    @Override
    protected String getExportType() {
        return "Track";
    }

    @Override
    protected void dispatchExportFinish() {
        // Sends a null payload, unlike the empty string used for sync.
        presenter.dispatchAction("tracklist/export/finish", null, 0);
    }

    @Override
    public void indicateSyncProgress(final boolean running) {
        final int layoutImageId;
        // A running sync passes the spinner layout; a stopped sync passes 0 to the same call.
        if (running) {
            layoutImageId = R.layout.iv_sync_image_view;
        } else {
            layoutImageId = 0;
        }
        animateMenuItemWithImageView(topAppBarMenu, R.id.sync, R.anim.rotate_anim, layoutImageId);
    }
}
