/*
 * Decodes QR codes from a camera's live preview and reports each result to the presenter. The
 * presenter calls initCamera once it wants the camera. openCamera then picks and configures a
 * camera, and the preview starts only when both the camera and the surface exist, so whichever of
 * openCamera or surfaceCreated runs second starts it. onPreviewFrame sends a frame to a
 * computation-thread decode and keeps the subscription in decoding. Back on the main thread it
 * clears decoding and dispatches HANDLE_URL with a JSON payload or URL_NOT_FOUND. onPause releases
 * the camera, and onResume reopens it while cameraWanted is set.
 */
package org.welvavio.mobile.activities;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.R;
import org.welvavio.mobile.presenter.QRScannerPresenter;

/**
 * Camera preview that decodes QR codes from the preview frames (NV21, whose first width*height
 * bytes are the luminance plane). Each frame gives the presenter either qr/handle-url with the
 * decoded text or qr/url-not-found; the presenter decides when a code has been held long enough.
 * One frame is decoded at a time, off the main thread; frames arriving meanwhile are dropped.
 */
public class QRScannerActivity extends PresenterActivity<QRScannerPresenter> implements QRScannerPresenter.View, SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Kept across frames; decode resets it in its finally block so one frame's attempt leaves no
     * state for the next.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private Camera camera;
    /**
     * Read when the camera opens; onPreviewFrame copies them into locals before starting a decode.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * Set once the presenter asked for the camera (permission granted), so onResume reopens it.
     */
    private boolean cameraWanted;
    /**
     * Holder of the preview SurfaceView while it exists, null otherwise; openCamera and
     * surfaceCreated each check the other's state before starting the preview.
     */
    private SurfaceHolder surface;
    /**
     * Non-null while a frame is being decoded; cleared on the main thread on success or error, and
     * disposed in releaseCamera.
     */
    private Disposable decoding;

    public QRScannerActivity() {
        super(R.layout.activity_qr_scanner);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Limits the reader to QR codes so no other formats are tried on each frame. The surface
        // callback registered next can fire before or after the camera opens.
        reader.setHints(Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE)));
        ((SurfaceView) findViewById(R.id.preview)).getHolder().addCallback(this);
    }

    @Override
    protected QRScannerPresenter buildPresenter(MobileApp app, ILogFactory logFactory) {
        return QRScannerPresenter.create(app, this, AndroidSchedulers.mainThread(), logFactory);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before initCamera the activity never opens the camera on its own.
        if (cameraWanted) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        // Releasing before super.onPause frees the camera while the activity is paused; onResume
        // reopens it.
        releaseCamera();
        super.onPause();
    }

    @Override
    public void initCamera() {
        cameraWanted = true;
        openCamera();
    }

    @Override
    public void updateScanGuide(boolean active) {
        findViewById(R.id.scan_guide).setActivated(active);
    }

    private void openCamera() {
        // Makes a second call harmless, for example initCamera followed by onResume.
        if (camera != null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        int count = Camera.getNumberOfCameras();
        // The first back-facing camera, else the first camera.
        int cameraId = count > 0 ? 0 : -1;
        // If no camera faces back, cameraId stays 0.
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        if (cameraId >= 0) {
            // Read again because, when no camera faces back, the loop leaves info holding the last
            // camera it checked rather than camera 0.
            Camera.getCameraInfo(cameraId, info);
            try {
                camera = Camera.open(cameraId);
            } catch (RuntimeException e) {
                // The camera is missing or held by another app.
            }
        }
        // Clearing cameraWanted stops onResume from retrying a camera that could not be opened.
        if (camera == null) {
            cameraWanted = false;
            showAlert(getString(R.string.qr_no_camera), "finish", "");
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous focus is set only where supported; otherwise the camera keeps its default
        // focus mode.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        // Read back after setParameters so the size is the one the frames will have.
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        // Turns the sensor image upright for the current display rotation (Surface.ROTATION_* is
        // 0..3 quarter turns).
        int degrees = 90 * getWindowManager().getDefaultDisplay().getRotation();
        // Example: a back camera with orientation 90 and display rotation 1 (90 degrees) gives (90
        // - 90 + 360) % 360 = 0; a front camera with orientation 270 at rotation 0 gives (360 -
        // 270) % 360 = 90.
        camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (info.orientation + degrees) % 360) % 360
                : (info.orientation - degrees + 360) % 360);
        // Registered before the preview starts so the first frames reach onPreviewFrame.
        camera.setPreviewCallback(this);
        // Without a surface yet, surfaceCreated starts the preview later.
        if (surface != null) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(surface);
            camera.startPreview();
        } catch (IOException e) {
            // A surface that cannot be attached is handled like a missing camera: the camera is
            // released and the same alert is shown.
            releaseCamera();
            showAlert(getString(R.string.qr_no_camera), "finish", "");
        }
    }

    private void releaseCamera() {
        // Disposing drops the pending result so nothing is dispatched after pause; nulling it lets
        // frames start a decode again after reopening.
        if (decoding != null) {
            decoding.dispose();
            decoding = null;
        }
        if (camera != null) {
            // The callback is removed first so no frame arrives while the camera stops and is
            // released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder;
        // The camera opened before the surface existed, so the preview starts now.
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera stays open, so surfaceCreated can restart the preview on a new surface.
        surface = null;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        // Frames are also skipped until the presenter exists.
        if (decoding != null || presenter == null) {
            return;
        }
        // Captured now so a later reopen that changes the fields cannot affect this decode.
        final int width = previewWidth, height = previewHeight;
        decoding = Single.fromCallable(() -> decode(data, width, height))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(text -> {
                    // Errors clear decoding too, so one failed decode does not block later frames.
                    decoding = null;
                    // decode returns the empty string when the frame holds no code.
                    if (text.isEmpty()) {
                        presenter.dispatchAction(QRScannerPresenter.Actions.URL_NOT_FOUND, null, 0);
                    } else {
                        // The payload is the object {"url": text}, sent as a string.
                        IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject();
                        payload.put("url", text);
                        presenter.dispatchAction(QRScannerPresenter.Actions.HANDLE_URL, payload.toString(), 0);
                    }
                }, error -> decoding = null);
    }

    /**
     * Returns the text of the QR code in the frame, or "" when there is none.
     */
    private String decode(byte[] data, int width, int height) {
        // The crop is the whole frame with no horizontal flip, so only the first width*height
        // bytes are read.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            // No code found, and codes that fail checksum or format checks, all arrive as
            // ReaderException.
            return "";
        } finally {
            reader.reset();
        }
    }
}
