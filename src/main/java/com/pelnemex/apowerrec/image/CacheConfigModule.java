package com.pelnemex.apowerrec.image;

import android.content.Context;

import com.a.a.c.b.b.g;
import com.a.a.e.a_2;
import com.a.a.f_2;

/**
 * 自定义缓存空间
 */
public final class CacheConfigModule extends a_2 {

    /**
     * Runs while the image loader is being built, before any cache is created.
     */
    @Override
    public void a(Context context, f_2 builder) {
        super.a(context, builder);
        //自定义cache大小,为20M
        int memoryCacheSizeBytes = 1024 * 1024 * 20;
        builder.a(new g(memoryCacheSizeBytes));
    }
}
