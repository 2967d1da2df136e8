package com.pelnemex.apowerrec.image;

import android.graphics.Bitmap;

import com.a.a.c.b.h;
import com.a.a.c.d.a.k;
import com.a.a.c.i;
import com.a.a.c.m;
import com.a.a.g.d;
import com.a.a.i_2;

/**
 * Common options extending RequestOptions.
 */

public final class ImageRequestOptions extends d {

    /**
     * Each method calls the base option method and narrows its result back to this type so calls
     * can be chained; each cast assumes the base returns this same object.
     */
    public ImageRequestOptions withSizeMultiplier(float sizeMultiplier) {
        return (ImageRequestOptions) super.b(sizeMultiplier);
    }

    public ImageRequestOptions withDiskCacheStrategy(h strategy) {
        return (ImageRequestOptions) super.b(strategy);
    }


    public ImageRequestOptions withPriority(i_2 priority) {
        return (ImageRequestOptions) super.b(priority);
    }

    public ImageRequestOptions withSkipMemoryCache(boolean skipMemoryCache) {
        return (ImageRequestOptions) super.b(skipMemoryCache);
    }

    public ImageRequestOptions withOverrideSize(int width, int height) {
        return (ImageRequestOptions) super.b(width, height);
    }

    public ImageRequestOptions withFormat(com.a.a.c.h format) {
        return (ImageRequestOptions) super.b(format);
    }

    public ImageRequestOptions withNoAnimation() {
        return (ImageRequestOptions) super.n();
    }

    public <T> ImageRequestOptions withOption(i<T> option, T value) {
        return (ImageRequestOptions) super.b(option, value);
    }

    public ImageRequestOptions withResourceClass(Class<?> resourceClass) {
        return (ImageRequestOptions) super.b(resourceClass);
    }

    public ImageRequestOptions withDownsample(k downsampleStrategy) {
        return (ImageRequestOptions) super.b(downsampleStrategy);
    }

    public ImageRequestOptions withFitCenter() {
        return (ImageRequestOptions) super.m();
    }

    public ImageRequestOptions withCircleCrop() {
        return (ImageRequestOptions) super.l();
    }


    public ImageRequestOptions withCenterInside() {
        return (ImageRequestOptions) super.k();
    }


    public ImageRequestOptions withCenterCrop() {
        return (ImageRequestOptions) super.j();

    }


    public ImageRequestOptions withBitmapTransform(m<Bitmap> transformation) {
        return (ImageRequestOptions) super.d(transformation);
    }

    public ImageRequestOptions withTransformation(m<Bitmap> transformation) {
        return (ImageRequestOptions) super.c(transformation);
    }


    public <T> ImageRequestOptions withTypedTransform(Class<T> resourceClass, m<T> transformation) {
        return (ImageRequestOptions) super.b(resourceClass, transformation);
    }

    /**
     * Merges another options object into this one.
     */
    public ImageRequestOptions withRequestOptions(d requestOptions) {
        return (ImageRequestOptions) super.b(requestOptions);
    }

    /**
     * Calls the base method i().
     */
    public ImageRequestOptions withCrossFade() {
        return (ImageRequestOptions) super.i();
    }

    public ImageRequestOptions withDefaultOptions() {
        return (ImageRequestOptions) super.h();
    }


}
