/*
 * Holds a single process-wide Volley request queue and image loader. init creates both; until it
 * has run, each getter throws IllegalStateException instead of returning null.
 */
package com.sm.sdk.inapp.network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public final class SMVolley {
    private static int MAX_IMAGE_CACHE_ENTRIES;
    private static RequestQueue mRequestQueue;
    private static ImageLoader mImageLoader;

    private SMVolley() {
    }

    /**
     * Calling init again replaces the queue and loader, so holders of the earlier objects keep
     * using the old ones.
     */
    public static void init(Context context) {
        MAX_IMAGE_CACHE_ENTRIES = 1000;
        mRequestQueue = Volley.newRequestQueue(context, null);
        // The loader caches through a BitmapLruCache sized with 1000.
        mImageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache(MAX_IMAGE_CACHE_ENTRIES));
    }

    public static RequestQueue getRequestQueue() {
        if (mRequestQueue != null) {
            return mRequestQueue;
        } else {
            throw new IllegalStateException("RequestQueue not initialized");
        }
    }

    public static ImageLoader getImageLoader() {
        if (mImageLoader != null) {
            return mImageLoader;
        } else {
            throw new IllegalStateException("ImageLoader not initialized");
        }
    }
}
