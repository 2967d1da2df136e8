/*
 * Stand-in for the outside image-loading library: the request builder. It holds the model and the
 * options of one request; a(ImageView) hands them to the loader, which shows the result in the
 * view.
 */
package com.a.a;

import android.widget.ImageView;

import com.a.a.g.d;

import java.io.File;

public class k<TranscodeType> {

    private final e_2 glide;
    private final d defaultOptions;
    /** The options of this request; the manager's defaults until the first change. */
    protected d b;
    private Object model;

    protected k(e_2 glide, l requestManager, Class<TranscodeType> transcodeClass) {
        this.glide = glide;
        this.defaultOptions = requestManager.getDefaultOptions();
        this.b = defaultOptions;
    }

    /**
     * The options to change: copied first while they are still the manager's defaults.
     */
    protected d d() {
        if (b == defaultOptions) {
            b = defaultOptions.clone();
        }
        return b;
    }

    /**
     * Applies the options set in the given object.
     */
    public k<TranscodeType> b(d requestOptions) {
        d().b(requestOptions);
        return this;
    }

    /**
     * Sets what to load: a File or a path.
     */
    public k<TranscodeType> b(Object model) {
        this.model = model;
        return this;
    }

    public k<TranscodeType> a(File file) {
        return b((Object) file);
    }

    public k<TranscodeType> a(com.a.a.c.b.h diskCacheStrategy) {
        d().b(diskCacheStrategy);
        return this;
    }

    /**
     * Crops the result to fill the target, keeping its centre.
     */
    public k<TranscodeType> a() {
        d().j();
        return this;
    }

    /**
     * Fades the result in when it is shown.
     */
    public k<TranscodeType> c() {
        d().i();
        return this;
    }

    /**
     * Loads the model into the view: at once from the memory cache, else decoded in the
     * background and set on the main thread.
     */
    public void a(ImageView view) {
        glide.load(model, b, view);
    }
}
