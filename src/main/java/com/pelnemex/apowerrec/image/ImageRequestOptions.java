/*
 * Wraps Glide's RequestOptions setters under with-prefixed names that return ImageRequestOptions,
 * so a chain keeps this type. Each method calls the inherited setter and casts its result back.
 * The cast holds only while that result's runtime class is ImageRequestOptions; otherwise a
 * ClassCastException is thrown. ImageRequests and TypedRequestBuilder use withRequestOptions to
 * copy a plain RequestOptions into a new instance before setting more options.
 */
package com.pelnemex.apowerrec.image;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Common options extending RequestOptions.
 */

public final class ImageRequestOptions extends RequestOptions {

    /**
     * Glide accepts only multipliers from 0 to 1 and throws IllegalArgumentException otherwise;
     * for example, 0.5 on a 400×300 target loads a 200×150 image.
     */
    public ImageRequestOptions withSizeMultiplier(float sizeMultiplier) {
        return (ImageRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    public ImageRequestOptions withDiskCacheStrategy(DiskCacheStrategy strategy) {
        return (ImageRequestOptions) super.diskCacheStrategy(strategy);
    }


    public ImageRequestOptions withPriority(Priority priority) {
        return (ImageRequestOptions) super.priority(priority);
    }

    public ImageRequestOptions withSkipMemoryCache(boolean skipMemoryCache) {
        return (ImageRequestOptions) super.skipMemoryCache(skipMemoryCache);
    }

    public ImageRequestOptions withOverrideSize(int width, int height) {
        return (ImageRequestOptions) super.override(width, height);
    }

    public ImageRequestOptions withFormat(DecodeFormat format) {
        return (ImageRequestOptions) super.format(format);
    }

    public ImageRequestOptions withNoAnimation() {
        return (ImageRequestOptions) super.dontAnimate();
    }

    public <T> ImageRequestOptions withOption(Option<T> option, T value) {
        return (ImageRequestOptions) super.set(option, value);
    }

    public ImageRequestOptions withResourceClass(Class<?> resourceClass) {
        return (ImageRequestOptions) super.decode(resourceClass);
    }

    public ImageRequestOptions withDownsample(DownsampleStrategy downsampleStrategy) {
        return (ImageRequestOptions) super.downsample(downsampleStrategy);
    }

    public ImageRequestOptions withFitCenter() {
        return (ImageRequestOptions) super.fitCenter();
    }

    public ImageRequestOptions withCircleCrop() {
        return (ImageRequestOptions) super.circleCrop();
    }


    public ImageRequestOptions withCenterInside() {
        return (ImageRequestOptions) super.centerInside();
    }


    public ImageRequestOptions withCenterCrop() {
        return (ImageRequestOptions) super.centerCrop();

    }


    /**
     * Glide marks this Bitmap transformation as required; withTransformation below is the optional
     * variant.
     */
    public ImageRequestOptions withBitmapTransform(Transformation<Bitmap> transformation) {
        return (ImageRequestOptions) super.transform(transformation);
    }

    /**
     * optionalTransform applies the transformation where the resource type supports it and skips
     * it elsewhere instead of failing the load.
     */
    public ImageRequestOptions withTransformation(Transformation<Bitmap> transformation) {
        return (ImageRequestOptions) super.optionalTransform(transformation);
    }


    /**
     * Binds the transformation to resourceClass alone, so it is used only when the decoded
     * resource is of that class.
     */
    public <T> ImageRequestOptions withTypedTransform(Class<T> resourceClass, Transformation<T> transformation) {
        return (ImageRequestOptions) super.transform(resourceClass, transformation);
    }

    /**
     * apply copies every option set in the argument onto this instance, overwriting values already
     * set here and leaving the rest as they were.
     */
    public ImageRequestOptions withRequestOptions(RequestOptions requestOptions) {
        return (ImageRequestOptions) super.apply(requestOptions);
    }


}
