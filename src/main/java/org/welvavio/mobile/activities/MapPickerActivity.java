/*
 * Lists maps as a picker whose entries come from the presenter. Row taps, a row's more-actions
 * button and the toolbar's add and sync items each dispatch an action string with an optional JSON
 * payload. The list adapter is created on the first refresh, and later refreshes refill it. The
 * add item appears only after the presenter has supplied an add action.
 */
package org.welvavio.mobile.activities;

import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;

import org.welvavio.compatibility.ILogFactory;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.R;
import org.welvavio.mobile.adapters.ListPickerAdapter;
import org.welvavio.mobile.model.AppMenuItem;
import org.welvavio.mobile.presenter.MapPickerPresenter;

public class MapPickerActivity extends PresenterActivity<MapPickerPresenter> implements MapPickerPresenter.View {

    /**
     * Only sync is mapped here; the add item is handled separately with the action the presenter
     * supplied.
     */
    private static final SparseArray<String> MENU_TO_ACTION;
    /**
     * Holds the presenter's add action; while it is null, the add item stays hidden.
     */
    private String addAction;
    private Menu toolbarMenu;
    static {
        SparseArray<String> tempMap = new SparseArray<>();
        tempMap.put(R.id.sync, "list:sync");
        MENU_TO_ACTION = tempMap;
    }

    public MapPickerActivity() {
        super(R.layout.activity_list_picker);
    }

    @Override
    protected MapPickerPresenter buildPresenter(MobileApp app, ILogFactory logFactory) {
        return MapPickerPresenter.create(app, this, AndroidSchedulers.mainThread(), logFactory);
    }

    @Override
    public void setAddButtonAction(String action, String iconResource) {
        // Once a non-null action is stored, later calls change nothing.
        if (addAction == null) {
            addAction = action;
            // Rebuilds the menu, so onCreateOptionsMenu runs again and shows the add item.
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_map_picker, menu);
        toolbarMenu = menu;
        updateMenuActions();
        return true;
    }

    public void updateMenuActions() {
        if (toolbarMenu != null) {
            toolbarMenu.findItem(R.id.additem).setVisible((addAction != null));
            // Sync is always visible.
            toolbarMenu.findItem(R.id.sync).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        String action = MENU_TO_ACTION.get(itemId);
        if (itemId == R.id.additem) {
            // Reached only when addAction is non-null, because the add item is hidden otherwise.
            presenter.dispatchAction(addAction, null, 0);
        } else if (action != null) {
            presenter.dispatchAction(action, null, 0);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void refreshList(List<AppMenuItem> newList) {
        ListView list = findViewById(R.id.list);
        ListPickerAdapter adapter = (ListPickerAdapter) list.getAdapter();
        // The first refresh creates the adapter and attaches the listeners once; later refreshes
        // only refill it.
        if (adapter == null) {
            adapter = new ListPickerAdapter(MapPickerActivity.this, newList);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The item is read from the adapter at click time, not from the list captured
                    // on the first refresh.
                    AppMenuItem item = (AppMenuItem)parent.getItemAtPosition(position);
                    presenter.dispatchAction(item.getAction(), item.getPayload(),0);
                }
            });
            adapter.setMoreListener(new ListPickerAdapter.MoreActionsListener() {
                @Override
                public void onClickMore(View view, String action, String payloadJson) {
                    // Dispatches the action chosen from a row's more-actions button, with that
                    // row's payload.
                    presenter.dispatchAction(action, payloadJson, 0);
                }
            });
        } else {
            adapter.refill(newList);
        }
    }

    @Override
    public void indicateSyncProgress(boolean showProgress) {
        // Showing progress passes the rotating sync layout; stopping it passes 0.
        int layout = showProgress ? R.layout.iv_sync_image_view : 0;
        animateMenuItemWithImageView(toolbarMenu, R.id.sync, R.anim.rotate_anim, layout);
    }
}
