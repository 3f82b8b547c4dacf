package org.welvavio.mobile.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.BaseView;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.mobile.CTApplication;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.R;
import org.welvavio.mobile.presenter.BasePresenter;

/**
 * Base of every presenter screen: shows the layout given to the constructor, boots the app, builds
 * the presenter in {@link #afterBoot} and implements BaseView for it.
 * <p>
 * Lifecycle sent to the presenter: first the intent's extra "action" (null or empty means "start")
 * with the extra "payload", once, after onCreate has returned and the app has booted; then
 * "resume" / "suspend" from onResume / onPause; Back and the Up button send "finish". Results and
 * permission grants that arrive before that first action wait for it.
 * <p>
 * launch(name, action, payload[, resultAction]) starts {@code <name>Activity} of this package for
 * a result, with the extras "action", "payload" and "resultAction". The child's
 * finish(action, payload) returns RESULT_OK with the extras "action" (the child's "resultAction"
 * when action is null) and "payload"; the parent then dispatches that action, if any, with the
 * payload. A plain finish() returns nothing.
 */
public abstract class PresenterActivity<P extends BasePresenter> extends AppCompatActivity implements BaseView {

    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_PAYLOAD = "payload";
    public static final String EXTRA_RESULT_ACTION = "resultAction";

    private static final int LAUNCH_REQUEST = 100;
    private static final int LOCATION_PERMISSION_REQUEST = 201;
    private static final int CAMERA_PERMISSION_REQUEST = 202;

    /**
     * Null until the app has booted.
     */
    protected P presenter;

    private final int layoutResId;
    private boolean created;
    private boolean started;
    private boolean resumed;
    private final List<Runnable> untilStarted = new ArrayList<>();
    private String locationPermissionCallback;
    private Dialog dialog;
    private Dialog waitingDialog;

    public PresenterActivity(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    protected abstract P buildPresenter(MobileApp app, ILogFactory logFactory);

    /**
     * Runs on the main thread once the app has booted (within onCreate when it already has).
     * Overrides call super first, which builds the presenter; the first action follows them.
     */
    protected void afterBoot(MobileApp app) {
        presenter = buildPresenter(app, app.getComponents().get(ILogFactory.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResId);
        ((CTApplication) getApplication()).boot(AndroidSchedulers.mainThread(), app -> {
            if (isDestroyed()) return;
            afterBoot(app);
            startPresenter();
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Subclasses look up their views after super.onCreate, so the presenter starts only now.
        created = true;
        startPresenter();
    }

    private void startPresenter() {
        if (!created || presenter == null || started) return;
        started = true;
        String action = getIntent().getStringExtra(EXTRA_ACTION);
        presenter.dispatchAction(action == null || action.isEmpty() ? BasePresenter.Actions.START : action,
                getIntent().getStringExtra(EXTRA_PAYLOAD), 0);
        if (resumed) presenter.dispatchAction(BasePresenter.Actions.RESUME, null, 0);
        for (Runnable r : untilStarted) r.run();
        untilStarted.clear();
    }

    void whenStarted(Runnable task) {
        if (started) task.run();
        else untilStarted.add(task);
    }

    private void dispatch(String action, String payload) {
        whenStarted(() -> presenter.dispatchAction(action, payload, 0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (started) presenter.dispatchAction(BasePresenter.Actions.RESUME, null, 0);
    }

    @Override
    protected void onPause() {
        resumed = false;
        if (started) presenter.dispatchAction(BasePresenter.Actions.SUSPEND, null, 0);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        dismissOpenDialog();
        dismissWaiting();
        if (presenter != null) {
            presenter.cleanup();
            presenter.destroy();
        }
        started = false;
        untilStarted.clear();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (started) {
            presenter.dispatchAction(BasePresenter.Actions.FINISH, null, 0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up goes through the presenter like Back, never to the manifest parent.
        if (!isFinishing()) onBackPressed();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LAUNCH_REQUEST) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (resultCode == RESULT_OK && data != null) {
            String action = data.getStringExtra(EXTRA_ACTION);
            if (action != null) dispatch(action, data.getStringExtra(EXTRA_PAYLOAD));
        }
    }

    @Override
    public void finish(String action, String payload) {
        Intent result = new Intent();
        result.putExtra(EXTRA_ACTION, action != null ? action : getIntent().getStringExtra(EXTRA_RESULT_ACTION));
        result.putExtra(EXTRA_PAYLOAD, payload);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void launch(String name, String action, String payload) {
        launch(name, action, payload, null);
    }

    @Override
    public void launch(String name, String action, String payload, String resultAction) {
        Intent intent = new Intent().setClassName(this, PresenterActivity.class.getPackage().getName() + "." + name + "Activity");
        intent.putExtra(EXTRA_ACTION, action == null || action.isEmpty() ? BasePresenter.Actions.START : action);
        intent.putExtra(EXTRA_PAYLOAD, payload);
        intent.putExtra(EXTRA_RESULT_ACTION, resultAction);
        try {
            startActivityForResult(intent, LAUNCH_REQUEST);
        } catch (ActivityNotFoundException e) {
            showAlert("Unable to open " + name);
        }
    }

    /**
     * The team sign-up screen for this group and join code, as the main screen and the QR scanner
     * open it.
     */
    public void joinTeam(String groupId, String groupJoinCode) {
        Intent intent = new Intent(this, TeamJoinActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("groupJoinCode", groupJoinCode);
        startActivity(intent);
    }

    /**
     * Shows the dialog in place of any alert, confirm or prompt still open.
     */
    void showDialog(AlertDialog.Builder builder) {
        dismissOpenDialog();
        dialog = builder.show();
    }

    /**
     * Closes the alert, confirm or prompt on screen, if any; the waiting dialog stays.
     */
    protected void dismissOpenDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void showAlert(String body) {
        showAlert(body, null, null);
    }

    /**
     * OK, or Back, dispatches action (when not null) with payload.
     */
    @Override
    public void showAlert(String message, String action, String payload) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message);
        if (action == null) {
            builder.setPositiveButton("OK", null);
        } else {
            builder.setPositiveButton("OK", (d, which) -> dispatch(action, payload))
                    .setOnCancelListener(d -> dispatch(action, payload));
        }
        showDialog(builder);
    }

    @Override
    public void showConfirm(String message, String okAction, String payload) {
        showDialog(new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", (d, which) -> dispatch(okAction, payload))
                .setNegativeButton("Cancel", null));
    }

    /**
     * Cancel, or Back, dispatches cancelAction with the same payload.
     */
    @Override
    public void showConfirm(String message, String okAction, String cancelAction, String payload) {
        showDialog(new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", (d, which) -> dispatch(okAction, payload))
                .setNegativeButton("Cancel", (d, which) -> dispatch(cancelAction, payload))
                .setOnCancelListener(d -> dispatch(cancelAction, payload)));
    }

    /**
     * The button dispatches action with {"password": entered text}.
     */
    @Override
    public void showPasswordPrompt(String message, String buttonText, String action) {
        View content = getLayoutInflater().inflate(R.layout.dialog_password, null);
        EditText field = content.findViewById(R.id.password);
        showDialog(new AlertDialog.Builder(this)
                .setMessage(message)
                .setView(content)
                .setPositiveButton(buttonText, (d, which) -> {
                    IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject();
                    payload.put("password", field.getText().toString());
                    dispatch(action, payload.toString());
                })
                .setNegativeButton("Cancel", null));
    }

    /**
     * Replaces the waiting dialog on screen. A Cancel button appears when dismissible; Back closes
     * it only when backIsCancel. Either sends cancelAction, if there is one.
     */
    @Override
    public void showWaitingWithoutStackControl(String tag, String message, String cancelAction, boolean backIsCancel, boolean dismissible) {
        dismissWaiting();
        View content = getLayoutInflater().inflate(R.layout.dialog_waiting, null);
        ((TextView) content.findViewById(R.id.waiting_message)).setText(message);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(content).setCancelable(backIsCancel);
        if (dismissible) builder.setNegativeButton("Cancel", (d, which) -> {
            if (cancelAction != null) dispatch(cancelAction, null);
        });
        if (cancelAction != null) {
            builder.setOnCancelListener(d -> dispatch(cancelAction, null));
        }
        waitingDialog = builder.create();
        waitingDialog.setCanceledOnTouchOutside(false);
        waitingDialog.show();
    }

    @Override
    public void dismissWaiting() {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
            waitingDialog = null;
        }
    }

    @Override
    public boolean getLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When fine location is granted, dispatches "location:permission_granted" with callbackJson.
     */
    @Override
    public void requestLocationPermission(String callbackJson) {
        locationPermissionCallback = callbackJson;
        ActivityCompat.requestPermissions(this, new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, LOCATION_PERMISSION_REQUEST);
    }

    @Override
    public boolean getCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void requestCameraPermission() {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST && getLocationPermission()) {
            dispatch(BasePresenter.Actions.LOCATION_PERMISSION_GRANTED, locationPermissionCallback);
        } else if (requestCode == CAMERA_PERMISSION_REQUEST && getCameraPermission()) {
            dispatch(BasePresenter.Actions.CAMERA_PERMISSION_GRANTED, null);
        }
    }

    @Override
    public void keepScreenOn(boolean enable) {
        if (enable) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * With a layout, shows it as the item's action view, spinning with animRes; with 0, puts the
     * plain item back. A null menu (not created yet) is ignored.
     */
    protected void animateMenuItemWithImageView(Menu menu, int menuItemId, int animRes, int actionViewLayoutRes) {
        if (menu == null) return;
        MenuItem item = menu.findItem(menuItemId);
        if (item == null) return;
        if (item.getActionView() != null) {
            item.getActionView().clearAnimation();
            item.setActionView(null);
        }
        if (actionViewLayoutRes != 0) {
            View view = getLayoutInflater().inflate(actionViewLayoutRes, null);
            view.startAnimation(AnimationUtils.loadAnimation(this, animRes));
            item.setActionView(view);
        }
    }

    /**
     * The colour a theme attribute resolves to, or 0 if the theme lacks it.
     */
    public static int getThemeColor(Context context, int attrRes) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attrRes, value, true)) return 0;
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }
}
