/*
 * Stand-in for the outside image-loading library: the options of a request. Every setter changes
 * this object and returns it, so calls chain; b(d) merges the options another object has set.
 * The loader acts on the memory-cache skip, the override size, the crop mode and the cross fade.
 */
package com.a.a.g;

import android.graphics.Bitmap;

import com.a.a.c.d.a.k;
import com.a.a.c.i;
import com.a.a.c.m;
import com.a.a.i_2;

import java.util.HashMap;
import java.util.Map;

public class d implements Cloneable {

    /** Crop modes, applied to the decoded frame once the target size is known. */
    public static final int CROP_NONE = 0;
    public static final int CROP_CENTER = 1;
    public static final int CROP_FIT_CENTER = 2;
    public static final int CROP_CENTER_INSIDE = 3;
    public static final int CROP_CIRCLE = 4;

    private static final int SIZE_MULTIPLIER = 1;
    private static final int DISK_CACHE_STRATEGY = 1 << 1;
    private static final int PRIORITY = 1 << 2;
    private static final int SKIP_MEMORY_CACHE = 1 << 3;
    private static final int OVERRIDE = 1 << 4;
    private static final int FORMAT = 1 << 5;
    private static final int CROSS_FADE = 1 << 6;
    private static final int RESOURCE_CLASS = 1 << 7;
    private static final int DOWNSAMPLE = 1 << 8;
    private static final int CROP = 1 << 9;

    /** Which fields were set, so a merge copies only those. */
    private int fields;
    public float sizeMultiplier = 1f;
    public com.a.a.c.b.h diskCacheStrategy;
    public i_2 priority;
    public boolean skipMemoryCache;
    public int overrideWidth = -1;
    public int overrideHeight = -1;
    public com.a.a.c.h format;
    public boolean crossFade;
    public Class<?> resourceClass = Object.class;
    public k downsample;
    public int crop = CROP_NONE;
    private Map<i<?>, Object> options = new HashMap<>();
    private Map<Class<?>, m<?>> transformations = new HashMap<>();

    public d b(float sizeMultiplier) {
        this.sizeMultiplier = sizeMultiplier;
        fields |= SIZE_MULTIPLIER;
        return this;
    }

    public d b(com.a.a.c.b.h strategy) {
        this.diskCacheStrategy = strategy;
        fields |= DISK_CACHE_STRATEGY;
        return this;
    }

    public d b(i_2 priority) {
        this.priority = priority;
        fields |= PRIORITY;
        return this;
    }

    public d b(boolean skipMemoryCache) {
        this.skipMemoryCache = skipMemoryCache;
        fields |= SKIP_MEMORY_CACHE;
        return this;
    }

    public d b(int width, int height) {
        this.overrideWidth = width;
        this.overrideHeight = height;
        fields |= OVERRIDE;
        return this;
    }

    public d b(com.a.a.c.h format) {
        this.format = format;
        fields |= FORMAT;
        return this;
    }

    /**
     * No animation when the result is shown.
     */
    public d n() {
        this.crossFade = false;
        fields |= CROSS_FADE;
        return this;
    }

    /**
     * Fades the result in when it is shown.
     */
    public d i() {
        this.crossFade = true;
        fields |= CROSS_FADE;
        return this;
    }

    public <T> d b(i<T> option, T value) {
        options.put(option, value);
        return this;
    }

    public d b(Class<?> resourceClass) {
        this.resourceClass = resourceClass;
        fields |= RESOURCE_CLASS;
        return this;
    }

    public d b(k downsample) {
        this.downsample = downsample;
        fields |= DOWNSAMPLE;
        return this;
    }

    public d j() {
        return setCrop(CROP_CENTER);
    }

    public d m() {
        return setCrop(CROP_FIT_CENTER);
    }

    public d k() {
        return setCrop(CROP_CENTER_INSIDE);
    }

    public d l() {
        return setCrop(CROP_CIRCLE);
    }

    private d setCrop(int crop) {
        this.crop = crop;
        fields |= CROP;
        return this;
    }

    /**
     * Transforms the bitmap with the given transformation.
     */
    public d d(m<Bitmap> transformation) {
        return b(Bitmap.class, transformation);
    }

    /**
     * Adds the transformation for bitmaps beside any others.
     */
    public d c(m<Bitmap> transformation) {
        return b(Bitmap.class, transformation);
    }

    public <T> d b(Class<T> resourceClass, m<T> transformation) {
        transformations.put(resourceClass, transformation);
        return this;
    }

    /**
     * Back to the default options.
     */
    public d h() {
        d defaults = new d();
        defaults.fields = ~0;
        b(defaults);
        fields = 0;
        options.clear();
        transformations.clear();
        return this;
    }

    /**
     * Takes over every option the other object has set.
     */
    public d b(d other) {
        if ((other.fields & SIZE_MULTIPLIER) != 0) sizeMultiplier = other.sizeMultiplier;
        if ((other.fields & DISK_CACHE_STRATEGY) != 0) diskCacheStrategy = other.diskCacheStrategy;
        if ((other.fields & PRIORITY) != 0) priority = other.priority;
        if ((other.fields & SKIP_MEMORY_CACHE) != 0) skipMemoryCache = other.skipMemoryCache;
        if ((other.fields & OVERRIDE) != 0) {
            overrideWidth = other.overrideWidth;
            overrideHeight = other.overrideHeight;
        }
        if ((other.fields & FORMAT) != 0) format = other.format;
        if ((other.fields & CROSS_FADE) != 0) crossFade = other.crossFade;
        if ((other.fields & RESOURCE_CLASS) != 0) resourceClass = other.resourceClass;
        if ((other.fields & DOWNSAMPLE) != 0) downsample = other.downsample;
        if ((other.fields & CROP) != 0) crop = other.crop;
        fields |= other.fields;
        options.putAll(other.options);
        transformations.putAll(other.transformations);
        return this;
    }

    /**
     * A copy of the same type, so a builder can change its options without touching the shared
     * defaults.
     */
    @Override
    public d clone() {
        try {
            d copy = (d) super.clone();
            copy.options = new HashMap<>(options);
            copy.transformations = new HashMap<>(transformations);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
