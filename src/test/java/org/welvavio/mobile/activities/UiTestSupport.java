package org.welvavio.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.robolectric.shadows.ShadowDialog;

import org.welvavio.mobile.R;
import org.welvavio.mobile.model.AppMenuItem;

/**
 * What the tests of the list, details and settings screens share: their action bar, rows and
 * buttons as the user sees them, and a child screen's result handed back to its parent.
 */
final class UiTestSupport {
    private UiTestSupport() {}

    /** A map library (MapPickerActivity) opened from the drawer row with this title. */
    static MapPickerActivity openLibrary(MainActivity main, String title) {
        MainTestSupport.clickNav(main, title);
        MapPickerActivity picker = (MapPickerActivity) MainTestSupport.launch(MainTestSupport.nextStarted(main));
        MainTestSupport.idleUntil("the library", () -> ((ListView) picker.findViewById(R.id.list)).getAdapter() != null);
        return picker;
    }

    /** Picks the row with this label in a spinner of the screen, as a user's tap does. */
    static void choose(Activity screen, int spinner, String label) {
        Spinner s = screen.findViewById(spinner);
        for (int i = 0; i < s.getCount(); i++) {
            if (label.equals(s.getItemAtPosition(i))) {
                s.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No " + label);
    }

    /** The menu shown in the screen's action bar. */
    static Menu actionBarMenu(Activity screen) {
        Toolbar bar = screen.findViewById(androidx.appcompat.R.id.action_bar);
        return bar.getMenu();
    }

    /** The shown view whose text is exactly this, or null. */
    static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the text shown on the screen: the tap goes to the button or row that holds it. */
    static void clickText(Activity screen, String text) {
        View view = withText(screen.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("No \"" + text + "\" on " + screen.getClass().getSimpleName());
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The position of the list row with this text, or -1. */
    static int row(ListView list, String text) {
        if (list.getAdapter() == null) return -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(((AppMenuItem) list.getAdapter().getItem(i)).getText())) return i;
        }
        return -1;
    }

    /** The row view as the list draws it. */
    static View rowView(ListView list, String text) {
        int position = row(list, text);
        if (position < 0) throw new AssertionError("No row " + text);
        return list.getAdapter().getView(position, null, list);
    }

    static void clickRow(ListView list, String text) {
        int position = row(list, text);
        if (position < 0) throw new AssertionError("No row " + text);
        list.performItemClick(rowView(list, text), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row's first extra action (the info button at its end). */
    static void clickRowMore(ListView list, String text) {
        ViewGroup more = rowView(list, text).findViewById(R.id.more_container);
        assertTrue(more.getChildAt(0).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list of the dialog on screen (platform or AppCompat AlertDialog), or null. */
    static ListView dialogList() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        if (d instanceof android.app.AlertDialog) return ((android.app.AlertDialog) d).getListView();
        return d instanceof AlertDialog ? ((AlertDialog) d).getListView() : null;
    }

    /** Taps a row of the dialog's list. */
    static void clickDialogRow(int position) {
        ListView list = dialogList();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The title of the dialog on screen, or "". */
    static String dialogTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView title = d == null || !d.isShowing() ? null : d.findViewById(androidx.appcompat.R.id.alertTitle);
        if (title == null && d != null && d.isShowing()) title = d.findViewById(android.R.id.title);
        return title == null ? "" : title.getText().toString();
    }

    /** The finished child's result delivered to the parent that launched it, as the system does. */
    static void returnResult(Activity parent, Intent launched, Activity child) {
        assertTrue(child.getClass().getSimpleName() + " finished", child.isFinishing());
        shadowOf(parent).receiveResult(launched, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The action a finished child returned, with its payload. */
    static void assertReturned(Activity child, String action, String payload) {
        assertTrue(child.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(child).getResultCode());
        assertEquals(action, shadowOf(child).getResultIntent().getStringExtra("action"));
        assertEquals(payload, shadowOf(child).getResultIntent().getStringExtra("payload"));
    }
}
