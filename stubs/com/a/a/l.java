/*
 * Stand-in for the outside image-loading library: the request manager. It starts request
 * builders for a resource class, each with a copy of the manager's default options.
 */
package com.a.a;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.a.a.d.h;
import com.a.a.d.m;
import com.a.a.g.d;

import java.io.File;

public class l {

    /** The loader this manager's requests run on. */
    protected final e_2 a;
    private d defaultOptions;

    public l(e_2 glide, h lifecycle, m treeNode) {
        this.a = glide;
        a(new d());
    }

    /**
     * A builder whose result is of the given class.
     */
    public <ResourceType> k<ResourceType> b(Class<ResourceType> resourceClass) {
        return new k<ResourceType>(a, this, resourceClass);
    }

    /**
     * A builder for a bitmap.
     */
    public k<Bitmap> d() {
        return b(Bitmap.class);
    }

    /**
     * A builder for a drawable.
     */
    public k<Drawable> c() {
        return b(Drawable.class);
    }

    /**
     * Starts a drawable request for the given model.
     */
    public k<Drawable> b(Object model) {
        return c().b(model);
    }

    /**
     * Starts a drawable request for the given file.
     */
    public k<Drawable> a(File file) {
        return c().a(file);
    }

    /**
     * Sets the options every new builder starts from.
     */
    protected void a(d requestOptions) {
        defaultOptions = requestOptions.clone();
    }

    d getDefaultOptions() {
        return defaultOptions;
    }
}
