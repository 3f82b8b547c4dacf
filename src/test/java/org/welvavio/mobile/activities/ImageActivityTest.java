/*
 * Opens a map by its link, goes to its details and picks the first link type to get a QR code. The
 * shown bitmap is decoded with ZXing to check that it holds the same link. Map details leave the
 * share action hidden. The test then copies the image intent with allowShare set to true in its
 * JSON payload. Sharing that copy writes the payload's b64Image bytes to a cache file and sends it
 * as image/bmp through the file provider.
 */
package org.welvavio.mobile.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.welvavio.mobile.activities.MainTestSupport.*;
import static org.welvavio.mobile.activities.ScreenTestSupport.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.welvavio.base.util.Base64;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.compatibility.IJSONObject;
import org.welvavio.mobile.R;

/**
 * The QR code of a map from its details: shown, and shared where the caller allows it.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {
    @After
    public void stopStandIn() throws Exception {
        stopUpstream();
    }

    /**
     * Launches ImageActivity and waits until its ImageView has a drawable; the title, pixels and
     * menu are read only after that.
     */
    private static ImageActivity open(Intent intent) {
        ImageActivity image = (ImageActivity) launch(intent);
        idleUntil("the picture", () -> ((ImageView) image.findViewById(R.id.image)).getDrawable() != null);
        return image;
    }

    @Test
    public void mapQrCodeFromMapDetailsIsShownAndSharedWhereAllowed() throws Exception {
        // Puts the map with code MINE1 on the upstream server before sign-in, so the link opened
        // below resolves to it.
        upstreamMap("MINE1", "My Map", "URL");
        MainActivity main = signIn();
        String link = upstream().getUrl() + "/m/MINE1";
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        idleUntil("the map", () -> web(main).getLastLoadedUrl().contains("/m/MINE1"));
        pageLoaded(main);
        MapDetailsActivity details = (MapDetailsActivity) launch(fromNav(main, "Show Details"));
        idleUntil("the QR button", () -> details.findViewById(R.id.qr_button).isShown());
        details.findViewById(R.id.qr_button).performClick();
        idleUntil("the link types", () -> dialog() != null && dialog().getListView() != null);
        clickDialogItem(0);
        // Either a started activity (the QR screen) or a dialog ends the wait; the next line rules
        // out the dialog.
        idleUntil("the QR code", () -> shadowOf(details).peekNextStartedActivity() != null || dialog() != null);
        assertNull("no alert", dialog());
        Intent imageIntent = nextStarted(details);

        ImageActivity image = open(imageIntent);
        assertEquals("QR Code", image.getTitle().toString());
        Bitmap shown = ((BitmapDrawable) ((ImageView) image.findViewById(R.id.image)).getDrawable()).getBitmap();
        // Copies the pixels as ARGB ints row by row, with the stride equal to the width, which is
        // the layout RGBLuminanceSource reads.
        int[] pixels = new int[shown.getWidth() * shown.getHeight()];
        shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(shown.getWidth(), shown.getHeight(), pixels)))).getText();
        assertEquals(link, code);
        assertFalse("map details do not allow sharing", toolbarMenu(image).findItem(R.id.share).isVisible());

        // The payload extra is JSON text; it is parsed, changed and put into a copy of the intent,
        // so only allowShare differs from what details sent.
        IJSONObject payload = RuntimeProperties.getJSONProvider().getJSONObject(imageIntent.getStringExtra("payload"));
        payload.put("allowShare", true);
        ImageActivity shareable = open(new Intent(imageIntent).putExtra("payload", payload.toString()));
        shadowOf(shareable).clickMenuItem(R.id.share);
        // The share is wrapped in a chooser, and the actual SEND intent is the chooser's
        // EXTRA_INTENT.
        Intent send = nextStarted(shareable).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/bmp", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://org.welvavio.mobile.fileprovider/exports/map-qr-code.bmp", shared.toString());
        // The shared file must hold exactly the bytes that the payload's base64 field decodes to.
        assertArrayEquals(Base64.decode(payload.getString("b64Image")),
                Files.readAllBytes(new File(app().getCacheDir(), "exports/map-qr-code.bmp").toPath()));
    }
}
