/*
 * Opens a file under the application's assets/images folder and decodes it with BitmapFactory. Any
 * exception while opening or decoding gives null.
 */
package com.cyradex.cesu.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cyradex.cesu.MyApplication;

import java.io.InputStream;

/**
 * Loads an image from assets/images at its own size.
 */
public class BitmapLoader {

    /** Returns null when the image is missing or can't be decoded. */
    public static Bitmap load(String name) {
        InputStream in = null;
        try {
            in = MyApplication.getInstance().getAssets().open("images/" + name);
            // decodeStream also returns null when the data is not an image format it can read.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }
}
