/*
 * Lazily created singleton whose load decodes a bitmap on the io scheduler and sets it on the main
 * thread. The static pending map links each view to its subscription in flight, so clear can
 * dispose it. Entries are removed on success, on error and on clear, and the weak keys let a view
 * be collected while it is still listed.
 */
package com.calvenia.uikit.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images from http(s) URLs or file paths into image views. A new load or clear() on a view
 * cancels the load still pending for it.
 */
public class ImageUtil {

    public static ImageUtil instance;

    public static synchronized ImageUtil getInstance() {
        if (instance == null) {
            instance = new ImageUtil();
        }
        return instance;
    }

    /**
     * Pending load per view.
     */
    public static final Map<ImageView, Disposable> pending = new WeakHashMap<>();

    /**
     * placeholderRes is shown until the image arrives and stays on failure; 0 means none.
     */
    public void load(Context context, final String url, final ImageView imageView, int placeholderRes) {
        // Clearing first disposes any earlier load, so an older, slower image cannot replace this
        // one.
        clear(context, imageView);
        if (placeholderRes != 0) {
            imageView.setImageResource(placeholderRes);
        }
        // A null or empty url leaves the placeholder, or the emptied view, and starts nothing.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Disposable disposable = Single.fromCallable(() -> decode(url))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmap -> {
                    // The entry is removed before the bitmap is set. The error branch only removes
                    // it, so the placeholder stays.
                    pending.remove(imageView);
                    imageView.setImageBitmap(bitmap);
                }, error -> pending.remove(imageView));
        pending.put(imageView, disposable);
    }

    /**
     * Cancels the pending load of the view and empties it.
     */
    public static void clear(Context context, ImageView imageView) {
        Disposable disposable = pending.remove(imageView);
        if (disposable != null) {
            disposable.dispose();
        }
        // The view is emptied here, so load sets its placeholder after this call.
        imageView.setImageDrawable(null);
    }

    public static Bitmap decode(String url) throws IOException {
        Bitmap bitmap;
        // Only http and https are fetched over the network; any other string is read as a local
        // file path.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Limits of 15 seconds for connecting and for each read.
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            try (InputStream stream = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(stream);
            } finally {
                // disconnect in finally releases the connection even when decoding throws.
                connection.disconnect();
            }
        } else {
            bitmap = BitmapFactory.decodeFile(url);
        }
        // Both decoders return null for data that is not an image. The IOException makes the
        // Single fail instead of emitting null, which RxJava does not accept.
        if (bitmap == null) {
            throw new IOException("Decode image failed: " + url);
        }
        return bitmap;
    }
}
