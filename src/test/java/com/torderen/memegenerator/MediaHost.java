/*
 * Stands in for the device media store, registered under the authority "media". offer writes a
 * picture as a JPEG to a fixed cache file, stamps an EXIF orientation on it and returns the fixed
 * PICKED uri. insert hands out sequential row uris, and openFile and query map any uri to a cache
 * file: PICKED to picked.jpg, others to media-<id>.jpg. inserted is static and shared by every
 * test, so install must run before each launch to clear it and register the provider.
 */
package com.torderen.memegenerator;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store for the tests: inserted images are kept as files, and the gallery
 * offers one picture to pick, with its file path.
 */
public class MediaHost extends ContentProvider {
    /**
     * Row ids come from this list's size, so after install the first insert gets id 1.
     */
    static final List<Uri> inserted = new ArrayList<>();
    private static final Uri PICKED = Uri.parse("content://media/picked");

    public static void install() {
        inserted.clear();
        Robolectric.setupContentProvider(MediaHost.class, "media");
    }

    /** Makes the picture, as a JPEG with the EXIF orientation given, the one the gallery gives. */
    public static Uri offer(Bitmap picture, int orientation) throws IOException {
        try (FileOutputStream out = new FileOutputStream(fileOf(PICKED))) {
            // JPEG at quality 90, written before the EXIF tag is added.
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(fileOf(PICKED).getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        // Rewrites the file with the new orientation tag, which the app reads when it loads the
        // pick.
        exif.saveAttributes();
        return PICKED;
    }

    private static File fileOf(Uri uri) {
        if (uri.equals(PICKED)) {
            return new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        }
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "media-" + ContentUris.parseId(uri) + ".jpg");
    }

    public static Bitmap image(Uri uri) {
        return BitmapFactory.decodeFile(fileOf(uri).getAbsolutePath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(uri, inserted.size() + 1);
        inserted.add(row);
        return row;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode string goes through parseMode, so a write mode can create and truncate the file
        // for a new row.
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Always a one-row cursor whose DATA column holds the file path, whatever projection or
        // selection was asked for.
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        cursor.addRow(new Object[]{fileOf(uri).getAbsolutePath()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Reports one row changed but stores nothing.
        return 1;
    }
}
