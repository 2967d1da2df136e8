/*
 * Stand-in for the outside image-loading library: the memory cache of decoded bitmaps, an LRU
 * bounded by the byte size given (the app sets it in its CacheConfigModule), keyed by the path of
 * the file the bitmap was decoded from.
 */
package com.a.a.c.b.b;

import android.graphics.Bitmap;
import android.util.LruCache;

public class g extends LruCache<String, Bitmap> {

    public g(int sizeBytes) {
        super(sizeBytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return value.getByteCount();
    }
}
