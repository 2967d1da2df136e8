/*
 * Stand-in for the outside image-loading library: collects the loader's settings (its memory
 * cache) while the app's module runs, then builds the loader from them.
 */
package com.a.a;

import com.a.a.c.b.b.g;

public final class f_2 {

    private g memoryCache;

    /**
     * Sets the memory cache of decoded bitmaps.
     */
    public f_2 a(g memoryCache) {
        this.memoryCache = memoryCache;
        return this;
    }

    e_2 build() {
        if (memoryCache == null) {
            // Without a size from the app, an eighth of the heap.
            memoryCache = new g((int) (Runtime.getRuntime().maxMemory() / 8));
        }
        return new e_2(memoryCache);
    }
}
