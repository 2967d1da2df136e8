/*
 * Glide module that replaces Glide's default memory cache with an LRU resource cache of a fixed
 * byte size.
 */
package com.pelnemex.apowerrec.image;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.AppGlideModule;

/**
 * 自定义缓存空间
 */
public final class CacheConfigModule extends AppGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        super.applyOptions(context, builder);
        //自定义cache大小,为20M
        int memoryCacheSizeBytes = 1024 * 1024 * 20;
        // The cap is 1024 × 1024 × 20 = 20,971,520 bytes; once it is passed, the least recently
        // used resources are evicted.
        builder.setMemoryCache(new LruResourceCache(memoryCacheSizeBytes));
    }
}
