/*
 * Shows the presenter's geo image items in a list with modal multi-select. Tapping a row or its
 * more button sends that item's action and payload to the presenter. In selection mode, running
 * counts of synced and remote picks and their total downloadable size decide which bottom bar
 * buttons show and what the action mode title says. The bottom bar's download and delete buttons
 * gather the payloads of matching selected items into a JSON array and dispatch them. The top
 * bar's sync item dispatches a sync action. refreshList must run before any selection or bottom
 * bar click, because it assigns the list view and adapter those handlers use.
 */
package org.welvavio.mobile.activities;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomappbar.BottomAppBar;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

import org.welvavio.base.util.Formatting;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONArray;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.R;
import org.welvavio.mobile.adapters.ListPickerAdapter;
import org.welvavio.mobile.model.AppMenuItem;
import org.welvavio.mobile.presenter.GeoImagePickerPresenter;

/**
 * Displays a list of geo images that can be multi-selected for download or deletion
 */
public class GeoImagePickerActivity extends PresenterActivity<GeoImagePickerPresenter> implements GeoImagePickerPresenter.View {

    /**
     * Maps menu item id to actions to dispatch to the presenter
     */
    private static final SparseArray<String> MENU_TO_ACTION;

    /**
     * Maps bottom nav bar menu item id to actions to dispatch to the presenter
     */
    private static final SparseArray<String> BOTTOM_NAV_MENU_TO_ACTION;

    /**
     * Assigned only in refreshList, so these stay null until the presenter first delivers a list.
     */
    private ListPickerAdapter adapter;
    private BottomAppBar bottomAppBar;
    private ListView listView;
    private Menu topAppBarMenu;
    private Menu actionMenu;
    /**
     * The counters are reset in onCreateActionMode and changed by ±1 per checked row.
     * offlineSelected counts synced rows, downloadSelected counts every other row, and
     * selectedSize sums their downloadableSize values.
     */
    private int offlineSelected;
    private int downloadSelected;
    private long selectedSize;

    static {
        // SparseArray.get returns null for an unmapped id, and the handlers treat that as not
        // handled.
        SparseArray<String> tempMap = new SparseArray<>();
        tempMap.put(R.id.sync, "geo-image/list/sync");
        MENU_TO_ACTION = tempMap;
    }

    static {

        SparseArray<String> tempMap = new SparseArray<>();
        tempMap.put(R.id.download, "geo-image/list/download");
        tempMap.put(R.id.delete, "geo-image/list/delete");
        BOTTOM_NAV_MENU_TO_ACTION = tempMap;
    }

    public GeoImagePickerActivity() {
        super(R.layout.activity_list_picker);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bottomAppBar = findViewById(R.id.bottom_app_bar);
        // The bar's menu is replaced before the listener is attached, so the listener sees this
        // menu's ids.
        bottomAppBar.replaceMenu(R.menu.menu_geo_image_actions);
        bottomAppBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int menuId = menuItem.getItemId();
                // Ids without an action return false so the click is left unhandled.
                if (BOTTOM_NAV_MENU_TO_ACTION.get(menuId) == null) {
                    return false;
                }
                IJSONArray imageData = RuntimeProperties.getJSONProvider().getJSONArray();
                for (int index: adapter.getSelectedIds()) {
                    // -1 is the placeholder entry used to keep the action mode open
                    if (index == -1) {
                        continue;
                    }
                    AppMenuItem imageItem = ((AppMenuItem) listView.getItemAtPosition(index));
                    // Only rows whose state fits the action are sent: delete takes synced rows and
                    // download takes remote rows. With 2 synced and 3 remote rows selected, delete
                    // sends 2 payloads.
                    if (menuId == R.id.delete && imageItem.getIcon() == "ic_list_syncstate_synced" || menuId == R.id.download && imageItem.getIcon() == "ic_list_syncstate_remote") {
                        imageData.add(imageItem.getPayload());
                    }
                }
                // The array is dispatched as JSON text even when no selected row matched.
                presenter.dispatchAction(BOTTOM_NAV_MENU_TO_ACTION.get(menuId), imageData.toString(), 0);
                return true;
            }
        });
    }

    @Override
    protected GeoImagePickerPresenter buildPresenter(MobileApp app, ILogFactory logFactory) {
        return GeoImagePickerPresenter.create(app, this, AndroidSchedulers.mainThread(), logFactory);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_geo_image_picker, menu);
        // Kept so that updateMenuActions and indicateSyncProgress can reach the sync item later.
        topAppBarMenu = menu;
        updateMenuActions();
        return true;
    }

    public void updateMenuActions() {
        // The options menu may not be created yet when updateMenuActions is called.
        if (this.topAppBarMenu != null) {
            this.topAppBarMenu.findItem(R.id.sync).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Checking position -1 starts the modal selection mode without checking a real row.
        if(id == R.id.list_multi_select) {
            ((ListView) findViewById(R.id.list)).setItemChecked(-1, true);
            return true;
        }
        String action = MENU_TO_ACTION.get(id);
        if(action != null) {
            presenter.dispatchAction(action, null, 0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void refreshList(List<AppMenuItem> newList) {
        // The first call builds the adapter and attaches every listener. Later calls only refill
        // the existing adapter, so listeners are never attached twice.
        listView = findViewById(R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        adapter = (ListPickerAdapter) listView.getAdapter();
        if (adapter == null) {
            adapter = new ListPickerAdapter(this, newList);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    AppMenuItem selected = (AppMenuItem) parent.getItemAtPosition(position);
                    presenter.dispatchAction(selected.getAction(), selected.getPayload(), 0);
                }
            });
            ListPickerAdapter.MoreActionsListener moreListener = new ListPickerAdapter.MoreActionsListener() {
                @Override
                public void onClickMore(View view, String action, String payload) {
                    presenter.dispatchAction(action, payload, 0);
                }
            };
            adapter.setMoreListener(moreListener);
            listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                    // Runs for every position, including the -1 placeholder, so the adapter's
                    // selection set mirrors the list's checks.
                    adapter.toggleSelection(position);
                    if (position != -1) {
                        // Checked again on each real change so the placeholder stays checked
                        // alongside the real rows.
                        listView.setItemChecked(-1, true);
                        AppMenuItem item = (AppMenuItem) adapter.getItem(position);
                        IJSONObject selectedGeoImage = RuntimeProperties.getJSONProvider().getJSONObject(item.getPayload());
                        // The size comes from the payload's properties.downloadableSize. Checking
                        // rows of 1000 and 500 bytes gives 1500, and unchecking the first leaves
                        // 500.
                        selectedSize += ((checked ? 1 : -1) * selectedGeoImage.getJSONObject("properties").getLong("downloadableSize"));
                        if (item.getIcon() == "ic_list_syncstate_synced") {
                            offlineSelected += (checked ? 1 : -1);
                        } else {
                            downloadSelected += (checked ? 1 : -1);
                        }
                        findViewById(R.id.download).setVisibility(downloadSelected > 0 ? View.VISIBLE : View.GONE);
                        findViewById(R.id.delete).setVisibility(offlineSelected > 0 ? View.VISIBLE : View.GONE);
                        // A count above 1 means at least one real row is checked besides the
                        // placeholder.
                        bottomAppBar.setVisibility(listView.getCheckedItemCount() > 1 ? View.VISIBLE : View.GONE);
                    }
                    String humanReadableSize = Formatting.humanReadableBytes(selectedSize);
                    // One is subtracted to leave out the placeholder, so the placeholder plus 3
                    // rows reads "3 Selected".
                    mode.setTitle((listView.getCheckedItemCount() - 1) + " Selected (" + humanReadableSize + ")");
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    mode.getMenuInflater().inflate(R.menu.menu_list_multi_select, menu);
                    actionMenu = menu;
                    // More buttons are disabled while selecting and restored in
                    // onDestroyActionMode.
                    adapter.setMoreListener(null);
                    // Each selection session starts its counts from zero, because the destroy
                    // callback does not reset them.
                    offlineSelected = 0;
                    downloadSelected = 0;
                    selectedSize = 0;
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    int id = item.getItemId();
                    if (id == R.id.select_all || id == R.id.select_none) {
                        boolean target = (item.getItemId() == R.id.select_all);
                        // Only rows whose state differs are changed. Each change fires
                        // onItemCheckedStateChanged once, which keeps the counters and size in
                        // step.
                        for (int i = 0; i < listView.getCount(); i++) {
                            if (listView.isItemChecked(i) != target) {
                                listView.setItemChecked(i, target);
                            }
                        }
                        // After select all, only select none is offered, and the reverse.
                        actionMenu.findItem(R.id.select_all).setVisible( !target );
                        actionMenu.findItem(R.id.select_none).setVisible( target );
                        return true;
                    }
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    adapter.setMoreListener(moreListener);
                    adapter.clearSelections();
                    // Selections are cleared in the adapter and the bottom bar is hidden when the
                    // mode ends.
                    findViewById(R.id.bottom_app_bar).setVisibility(View.GONE);
                }
            });
        } else {
            // The reused adapter keeps the listeners attached on the first call.
            adapter.refill(newList);
        }
    }

    @Override
    public void indicateSyncProgress(boolean syncing) {
        // Passes the sync image layout while syncing and 0 otherwise, with the rotate animation
        // for the sync item.
        animateMenuItemWithImageView(topAppBarMenu, R.id.sync, R.anim.rotate_anim, syncing ? R.layout.iv_sync_image_view : 0);
    }

}
