/*
 * Writes a bitmap into shared image storage through MediaStore and emits the Uri of the new entry.
 * subscribe picks the file extension and MIME type from the compress format. It then inserts a row
 * named from the current time and a shared counter, and compresses the bitmap into that row's
 * output stream at quality 100. If the row cannot be created or the image cannot be written, the
 * Single ends in onError; a failed write also deletes the row.
 */
package com.calvenia.uikit.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.blankj.utilcode.util.Utils;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the bitmap into the picture album (MediaStore) and emits the Uri of the new image.
 */
public class SaveBitmapOnSubscribe implements SingleOnSubscribe<Uri> {

    public final Bitmap.CompressFormat format;
    public final Bitmap bitmap;

    public SaveBitmapOnSubscribe(Bitmap.CompressFormat format, Bitmap bitmap) {
        this.format = format;
        this.bitmap = bitmap;
    }

    @Override
    public void subscribe(SingleEmitter<Uri> emitter) {
        String extension;
        String mimeType;
        // Any format other than PNG or JPEG takes the WebP branch.
        if (format == Bitmap.CompressFormat.PNG) {
            extension = ".png";
            mimeType = "image/png";
        } else if (format == Bitmap.CompressFormat.JPEG) {
            extension = ".jpg";
            mimeType = "image/jpeg";
        } else {
            extension = ".webp";
            mimeType = "image/webp";
        }
        // The name is IMG_, the current millis, _, the counter's next value, then the extension.
        // With PNG and the counter moving to 3, it ends in _3.png, so two saves in the same
        // millisecond still get different names.
        String name = "IMG_" + System.currentTimeMillis() + "_" + AlbumUtil.counter.incrementAndGet() + extension;

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        // RELATIVE_PATH exists only from Android Q, so older versions insert the row without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        }
        ContentResolver resolver = Utils.getApp().getContentResolver();
        // insert returns null when no row could be made, and that is reported as an IOException.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            emitter.onError(new IOException("Create album entry failed."));
            return;
        }
        try (OutputStream stream = resolver.openOutputStream(uri)) {
            // A null stream or a false result from compress is turned into an IOException, so the
            // catch below handles it the same way as a write error.
            if (stream == null || !bitmap.compress(format, 100, stream)) {
                throw new IOException("Save bitmap failed.");
            }
        } catch (IOException e) {
            // The row inserted above is deleted, so a failed save leaves no empty image entry.
            resolver.delete(uri, null, null);
            emitter.onError(e);
            return;
        }
        emitter.onSuccess(uri);
    }
}
