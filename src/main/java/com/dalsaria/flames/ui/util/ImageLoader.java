/*
 * Loads remote pictures into image views: load sets the placeholder and tags the view with the
 * url, then an Observable fetches and decodes through fetch on the io scheduler and returns to the
 * main thread. The url tag ties each result to the view's latest request, so a reused view isn't
 * overwritten by a stale picture.
 */
package com.dalsaria.flames.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a picture from its url into an ImageView: the placeholder at once, the picture once it
 * is fetched and decoded on the io scheduler.
 */
public final class ImageLoader {

    private static final ImageLoader INSTANCE = new ImageLoader();

    private ImageLoader() {
    }

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    /**
     * placeholderResId -1 means none. The view keeps the url as its tag, so a late picture for a
     * url the view no longer shows is dropped; a failed fetch leaves the placeholder.
     */
    public void load(Context context, final String url, final ImageView imageView, int placeholderResId) {
        if (placeholderResId != -1) {
            imageView.setImageResource(placeholderResId);
        }
        // The tag is set even for an empty url, so a still-running earlier fetch for this view is
        // discarded when it arrives.
        imageView.setTag(url);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Observable.just(url)
                .map(new Function<String, Bitmap>() {
                    @Override
                    public Bitmap apply(String s) throws IOException {
                        return fetch(s);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap bitmap) {
                        // Example: a list row asks for A, then is reused for B; when A's picture
                        // arrives the tag is B, so A is dropped.
                        if (url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                }, new Consumer<Throwable>() {
                    // Handling the error here keeps a network or decode failure from reaching
                    // RxJava's global error handler.
                    @Override
                    public void accept(Throwable throwable) {
                    }
                });
    }

    private static Bitmap fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Both timeouts are 10000 ms, so a stalled server fails the fetch after ten seconds in
        // either phase.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            InputStream in = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            // decodeStream returns null for data it can't decode; turning that into an IOException
            // sends it down the error path.
            if (bitmap == null) {
                throw new IOException("not a picture: " + url);
            }
            return bitmap;
        } finally {
            // Runs on success and failure alike, releasing the connection.
            connection.disconnect();
        }
    }
}
