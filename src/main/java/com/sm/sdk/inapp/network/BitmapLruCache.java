package com.sm.sdk.inapp.network;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader.ImageCache;

/**
 * Keeps up to the given number of loaded bitmaps for Volley's ImageLoader.
 */
public final class BitmapLruCache extends LruCache<String, Bitmap> implements ImageCache {

    /**
     * Capacity counts entries, not bytes, since sizeOf is not overridden: a large bitmap counts as
     * one.
     */
    public BitmapLruCache(int maxEntries) {
        super(maxEntries);
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
