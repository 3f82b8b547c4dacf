package org.welvavio.mobile.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.welvavio.base.util.Base64;
import org.welvavio.base.util.Base64DecoderException;
import org.welvavio.compatibility.ILogFactory;
import org.welvavio.mobile.MobileApp;
import org.welvavio.mobile.R;
import org.welvavio.mobile.presenter.ImagePresenter;

/**
 * Shows a base64 image (a map's QR code) with an optional share action.
 */
public class ImageActivity extends PresenterActivity<ImagePresenter> implements ImagePresenter.View {
    /**
     * Cached because the presenter may report actions before the options menu exists.
     */
    private int enabledActions;
    private Menu toolbarMenu;

    public ImageActivity() {
        super(R.layout.activity_image);
    }

    @Override
    protected ImagePresenter buildPresenter(MobileApp app, ILogFactory logFactory) {
        return ImagePresenter.create(app, this, AndroidSchedulers.mainThread(), logFactory);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_image, menu);
        toolbarMenu = menu;
        updateMenuActions(enabledActions);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share) {
            presenter.dispatchAction(ImagePresenter.Actions.SHARE, null, 0);
        } else if (item.getItemId() == android.R.id.home) {
            presenter.dispatchAction(ImagePresenter.Actions.CLOSE, null, 0);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean displayImage(String b64Image) {
        Bitmap bitmap = decode(b64Image);
        if (bitmap == null) {
            return false;
        }
        ((ImageView) findViewById(R.id.image)).setImageBitmap(bitmap);
        return true;
    }

    @Override
    public void updateMenuActions(int actions) {
        enabledActions = actions;
        if (toolbarMenu != null) {
            toolbarMenu.findItem(R.id.share).setVisible((actions & ImagePresenter.ACTIONS_SHARE) > 0);
        }
    }

    /**
     * Writes the image to the cache folder the FileProvider serves and offers it to other apps.
     */
    @Override
    public boolean doShare(String filename, String filetype, String b64Image) {
        try {
            File dir = new File(getCacheDir(), "exports");
            dir.mkdirs();
            File file = new File(dir, new File(filename).getName());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(Base64.decode(b64Image));
            }
            Uri uri = FileProvider.getUriForFile(this, ExportActivity.FILES_AUTHORITY, file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(filetype);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getTitle()));
            return true;
        } catch (IOException | Base64DecoderException | RuntimeException e) {
            return false;
        }
    }

    private static Bitmap decode(String b64Image) {
        try {
            byte[] bytes = Base64.decode(b64Image);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Base64DecoderException | RuntimeException e) {
            return null;
        }
    }
}
