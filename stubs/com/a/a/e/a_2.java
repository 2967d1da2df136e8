/*
 * Stand-in for the outside image-loading library: the app's configuration module. The loader
 * hands its builder to a(...) once, before it creates its caches.
 */
package com.a.a.e;

import android.content.Context;

import com.a.a.f_2;

public abstract class a_2 {

    /**
     * Changes the builder's settings; the base keeps the defaults.
     */
    public void a(Context context, f_2 builder) {
    }
}
