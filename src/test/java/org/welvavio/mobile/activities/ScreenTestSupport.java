package org.welvavio.mobile.activities;

import static org.robolectric.Shadows.shadowOf;
import static org.welvavio.mobile.activities.MainTestSupport.idleUntil;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.welvavio.compatibility.SQLiteDAO;
import org.welvavio.common.model.UserAccount;
import org.welvavio.mobile.R;

import stub.upstream.Store;

/**
 * What the tests of the screens opened from the drawer, map sheets, map details, settings and
 * sign-in share: toolbar menus, the device camera, QR codes held in front of it, stand-in data.
 */
final class ScreenTestSupport {
    private ScreenTestSupport() {}

    /** Taps the drawer row with this text and returns the screen it starts. */
    static Intent fromNav(MainActivity main, String text) {
        MainTestSupport.clickNav(main, text);
        return MainTestSupport.nextStarted(main);
    }

    /** The screen's toolbar menu once it has been created (its items show what the presenter allows). */
    static Menu toolbarMenu(Activity screen) {
        idleUntil("the toolbar menu", () -> ReflectionHelpers.getField(screen, "toolbarMenu") != null);
        return ReflectionHelpers.getField(screen, "toolbarMenu");
    }

    /** One back-facing camera, as a phone has. */
    static void addBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** The system creating the preview's surface, as it does once the screen is laid out. */
    static void createPreviewSurface(QRScannerActivity scanner) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scanner.findViewById(R.id.preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
    }

    static Camera camera(QRScannerActivity scanner) {
        return ReflectionHelpers.getField(scanner, "camera");
    }

    /**
     * A preview frame (NV21, the camera's preview format and size) showing the QR code of text
     * in its middle on a light background.
     */
    static byte[] qrFrame(Camera camera, String text) throws WriterException {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, h / 2, h / 2);
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, 0, w * h, (byte) 235);
        Arrays.fill(frame, w * h, frame.length, (byte) 128);
        int left = (w - code.getWidth()) / 2, top = (h - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) frame[(top + y) * w + left + x] = 16;
            }
        }
        return frame;
    }

    /** A preview frame of the same size with nothing in it. */
    static byte[] emptyFrame(Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        return frame;
    }

    /** Hands one preview frame to the scanner and waits until it has been decoded and dispatched. */
    static void showFrame(QRScannerActivity scanner, byte[] frame) {
        shadowOf(camera(scanner)).invokePreviewCallback(frame);
        idleUntil("the frame to be decoded", () -> ReflectionHelpers.getField(scanner, "decoding") == null);
    }

    /** Holds the code in front of the camera for a little over the second the scanner asks for. */
    static void holdCode(QRScannerActivity scanner, String text) throws Exception {
        byte[] frame = qrFrame(camera(scanner), text);
        for (int i = 0; i < 3; i++) {
            if (i > 0) Thread.sleep(600);
            showFrame(scanner, frame);
        }
    }

    /** A map of the stand-in's test user, put on the stand-in before sign-in so that sign-in brings it down. */
    static void upstreamMap(String code, String title, String sharing) throws Exception {
        JsonObject map = JsonParser.parseString("{\"type\":\"Feature\",\"properties\":{\"class\":\"CollaborativeMap\",\"title\":\""
                + title + "\",\"sharing\":\"" + sharing + "\"}}").getAsJsonObject();
        MainTestSupport.upstream().getStore().pushMap(Store.TEST_ACCOUNT, code, map, null);
    }

    static UserAccount offlineAccount() {
        SQLiteDAO dao = MainTestSupport.mobileApp().getDAO();
        dao.open();
        try {
            return dao.getOfflineAccount();
        } finally {
            dao.close();
        }
    }
}
