package org.welvavio.mobile.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.welvavio.common.admin.CollaborativeMapHandler;
import org.welvavio.mobile.presenter.BasePresenter;

/**
 * A screen that hands an exported file to the user: saved to a document they pick, or shared with
 * another app. Either way, or on Cancel, dispatchExportFinish follows.
 */
public abstract class ExportActivity<P extends BasePresenter> extends PresenterActivity<P> {

    /**
     * Authority of the manifest's FileProvider, which serves the cache folder "exports".
     */
    static final String FILES_AUTHORITY = "org.welvavio.mobile.fileprovider";

    private static final int SAVE_EXPORT_REQUEST = 301;
    private static final int SHARE_EXPORT_REQUEST = 302;
    private static final String EXPORT_FILE_KEY = "exportFile";
    private static final String EXPORT_TYPE_KEY = "exportContentType";

    /**
     * The pending export, written to the cache so that it outlives a recreation while the picker is
     * open.
     */
    private File exportFile;
    private String exportContentType;

    public ExportActivity(int layoutResId) {
        super(layoutResId);
    }

    /**
     * What is exported, for titles such as "Export Track".
     */
    protected abstract String getExportType();

    protected abstract void dispatchExportFinish();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getString(EXPORT_FILE_KEY) != null) {
            exportFile = new File(savedInstanceState.getString(EXPORT_FILE_KEY));
            exportContentType = savedInstanceState.getString(EXPORT_TYPE_KEY);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (exportFile != null) {
            outState.putString(EXPORT_FILE_KEY, exportFile.getPath());
            outState.putString(EXPORT_TYPE_KEY, exportContentType);
        }
    }

    public void saveExport(CollaborativeMapHandler.ExportFile export) {
        File file = new File(new File(getCacheDir(), "exports"), new File(export.filename).getName());
        try {
            FileUtils.writeByteArrayToFile(file, export.getBytes());
        } catch (IOException e) {
            showAlert("Unable to export " + export.filename);
            finishExport();
            return;
        }
        exportFile = file;
        exportContentType = export.contentType;
        showDialog(new AlertDialog.Builder(this)
                .setTitle("Export " + getExportType())
                .setItems(new String[] { "Save to device", "Share" }, (d, which) -> {
                    if (which == 0) saveToDocument();
                    else share();
                })
                .setNegativeButton("Cancel", (d, which) -> finishExport())
                .setOnCancelListener(d -> finishExport()));
    }

    private void saveToDocument() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(exportContentType)
                .putExtra(Intent.EXTRA_TITLE, exportFile.getName());
        try {
            startActivityForResult(intent, SAVE_EXPORT_REQUEST);
        } catch (ActivityNotFoundException e) {
            showAlert("No app is available to save files.");
            finishExport();
        }
    }

    private void share() {
        Uri uri = FileProvider.getUriForFile(this, FILES_AUTHORITY, exportFile);
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType(exportContentType)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, exportFile.getName())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(Intent.createChooser(intent, "Share " + getExportType()), SHARE_EXPORT_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SAVE_EXPORT_REQUEST) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null && exportFile != null) {
                writeExportTo(data.getData());
            }
            finishExport();
        } else if (requestCode == SHARE_EXPORT_REQUEST) {
            finishExport();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void writeExportTo(Uri target) {
        try (OutputStream out = getContentResolver().openOutputStream(target)) {
            if (out == null) throw new IOException("No stream for " + target);
            FileUtils.copyFile(exportFile, out);
            Toast.makeText(this, "Saved " + exportFile.getName(), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            showAlert("Unable to save " + exportFile.getName());
        }
    }

    private void finishExport() {
        exportFile = null;
        exportContentType = null;
        whenStarted(this::dispatchExportFinish);
    }
}
