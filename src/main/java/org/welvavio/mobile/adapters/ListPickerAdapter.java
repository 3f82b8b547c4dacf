/*
 * Binds a list of AppMenuItem rows to views for a list or a dialog, using two view types.
 * Separator rows show only their text. Regular rows show an icon, a name, an optional description
 * and a strip of more-action icons. Icon drawables are looked up by resource name and cached in
 * this adapter. The host toggles and reads a set of selected positions, and a MoreActionsListener,
 * when one is set, receives clicks on the more-action icons.
 */
package org.welvavio.mobile.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.LinearLayoutCompat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.welvavio.mobile.R;
import org.welvavio.mobile.activities.PresenterActivity;
import org.welvavio.mobile.model.AppMenuItem;

public class ListPickerAdapter extends BaseAdapter {
    private static final int ITEM_VIEW_TYPE_SEPARATOR = 0;
    private static final int ITEM_VIEW_TYPE_REGULAR = 1;
    private static final int ITEM_VIEW_TYPE_COUNT = 2;

    private final Context context;
    /**
     * The list passed in is used as is; refill clears and refills this same list object.
     */
    private final List<AppMenuItem> items;
    private final int itemLayout;
    private MoreActionsListener moreListener;
    /**
     * Positions toggled by the host; this can include -1 when the host toggles its placeholder.
     */
    private Set<Integer> selectedItems;
    /**
     * Drawables cached by resource name.
     */
    private Map<String, Drawable> icons;

    public interface MoreActionsListener {
        void onClickMore(View view, String key, String payloadJson);
    }

    public ListPickerAdapter(final Context context, final List<AppMenuItem> items) {
        this(context, items, R.layout.item_listpicker);
    }

    public ListPickerAdapter(final Context context, final List<AppMenuItem> items, final int itemLayout) {
        this.context = context;
        this.items = items;
        this.itemLayout = itemLayout;
        selectedItems = new HashSet<>();
        icons = new HashMap<String, Drawable>();
    }

    public void refill(final List<AppMenuItem> newList) {
        items.clear();
        items.addAll(newList);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(final int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Every row reports id 0, so selection is tracked by position instead.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types let ListView hand getView a recycled view of the same type only.
        return ITEM_VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(final int position) {
        return items.get(position).isSeparator() ? ITEM_VIEW_TYPE_SEPARATOR : ITEM_VIEW_TYPE_REGULAR;
    }

    @Override
    public boolean isEnabled(final int position) {
        // A disabled row cannot be clicked, and getView dims it to 0.4 alpha.
        if (!items.get(position).isEnabled())
            return false;
        return super.isEnabled(position);
    }

    private Drawable getIcon(final String name) {
        // A null name means no icon, and getView then hides the icon view.
        if (name == null) return null;
        Drawable icon = icons.get(name);
        // A name whose drawable resolved to null is stored as null, so it is looked up again next
        // time.
        if (icon == null) {
            final int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            icon = AppCompatResources.getDrawable(context, id);
            icons.put(name, icon);
        }
        return icon;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final int itemViewType = getItemViewType(position);
        final AppMenuItem item = (AppMenuItem) getItem(position);

        final View mainView;

        // A recycled view already matches this row's type, so inflating is needed only when none
        // is given.
        if (convertView == null) {
            mainView = LayoutInflater.from(context).inflate(itemViewType == ITEM_VIEW_TYPE_REGULAR ? itemLayout : R.layout.subheading, parent, false);
        } else {
            mainView = convertView;
        }

        if (itemViewType == ITEM_VIEW_TYPE_SEPARATOR) {
            final TextView header = (TextView) mainView.findViewById(R.id.separator);
            header.setText(item.getText());
        } else if (itemViewType == ITEM_VIEW_TYPE_REGULAR) {
            final ImageView iconView = mainView.findViewById(R.id.state);
            final TextView nameView = (TextView) mainView.findViewById(R.id.name);

            if (item.isEnabled()) {
                mainView.setAlpha(1.f);
            } else {
                mainView.setAlpha(.4f);
            }

            if (item != null) {
                final Drawable icon = getIcon(item.getIcon());
                iconView.setVisibility(icon == null ? View.GONE : View.VISIBLE);
                if (icon != null) {
                    iconView.setImageDrawable(icon);
                }

                nameView.setText(item.getText());

                final TextView descriptionView = (TextView)mainView.findViewById(R.id.description);
                // Layouts without a description view skip this step.
                if (descriptionView != null) {
                    final String subText = item.getSubText();
                    if (subText != null) {
                        descriptionView.setVisibility(View.VISIBLE);
                        descriptionView.setText(subText);
                    } else {
                        descriptionView.setVisibility(View.GONE);
                    }
                }

                final List<AppMenuItem> actions = item.getMoreActions();

                final LinearLayoutCompat moreContainer = mainView.findViewById(R.id.more_container);
                if (moreContainer != null) {
                    // Clears icons left over when a view is recycled from another row.
                    moreContainer.removeAllViews();
                    if (actions != null && actions.size() > 0) {
                        // Captured when the row is bound; while the listener is null, the icons
                        // are added without click handlers.
                        final MoreActionsListener listener = moreListener;


                        final TypedValue outValue = new TypedValue();
                        context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeightSmall, outValue, true);
                        final int height = Math.round(outValue.getDimension(context.getResources().getDisplayMetrics()));

                        for (final AppMenuItem action : item.getMoreActions()) {
                            final ImageView imageView = new ImageView(context);
                            final Drawable drawableIcon = getIcon(action.getIcon()).getConstantState().newDrawable(context.getResources()).mutate();
                            // Every more-action must name a resolvable icon. The drawable is a
                            // mutated copy of the cached one, so the tint stays on this copy.
                            drawableIcon.setTint(PresenterActivity.getThemeColor(context, R.attr.colorControlNormal));
                            imageView.setImageDrawable(drawableIcon);
                            imageView.setScaleType(ImageView.ScaleType.CENTER);
                            if (listener != null) {
                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View v) {
                                        listener.onClickMore(v, action.getAction(), action.getPayload());
                                    }
                                });
                            }
                            moreContainer.addView(imageView);
                        }
                    }
                }
            }
        }
        return mainView;
    }

    public void setMoreListener(final MoreActionsListener listener) {
        this.moreListener = listener;
    }

    public void toggleSelection(final int position) {
        // add returns false when the position is already present, so it is removed: toggling 3
        // twice leaves the set empty.
        if (!selectedItems.add(position))
            selectedItems.remove(position);
    }

    public void clearSelections() {
        selectedItems.clear();
    }

    /**
     * Returns the live set, not a copy, so later toggles show through to the caller.
     */
    public Set<Integer> getSelectedIds() {
        return selectedItems;
    }
}
