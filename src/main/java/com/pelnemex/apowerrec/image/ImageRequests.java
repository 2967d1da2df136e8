/*
 * RequestManager subtype whose typed getters return TypedRequestBuilder and which stores the
 * RequestOptions it is given as ImageRequestOptions. as() creates the builders, and asBitmap,
 * asDrawable and load narrow the inherited results by cast. setRequestOptions converts plain
 * options before passing them to the base class, so later builders start from the subtype.
 */
package com.pelnemex.apowerrec.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * A subtype of RequestManager that provides type specific builders or additional option
 */

public class ImageRequests extends RequestManager {

    public ImageRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode) {
        super(glide, lifecycle, treeNode);
    }


    @Override
    public <ResourceType> TypedRequestBuilder<ResourceType> as(
            final Class<ResourceType> resourceClass) {
        // Every typed getter below goes through this, so the casts in asBitmap(), asDrawable() and
        // load(Object) hold.
        return new TypedRequestBuilder<ResourceType>(glide, this, resourceClass);
    }

    @SuppressWarnings("unchecked")
    @Override
    public TypedRequestBuilder<Bitmap> asBitmap() {
        return (TypedRequestBuilder<Bitmap>) super.asBitmap();
    }

    @SuppressWarnings("unchecked")
    @Override
    public TypedRequestBuilder<Drawable> asDrawable() {
        return (TypedRequestBuilder<Drawable>) super.asDrawable();
    }


    @SuppressWarnings("unchecked")
    @Override
    public TypedRequestBuilder<Drawable> load(Object model) {
        return (TypedRequestBuilder<Drawable>) super.load(model);
    }


    @Override
    protected void setRequestOptions(RequestOptions requestOptions) {
        // Options already of the subtype pass through unchanged. Any other RequestOptions is
        // copied into a fresh ImageRequestOptions through withRequestOptions, so the argument
        // itself is left unmodified.
        if (requestOptions instanceof ImageRequestOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            super.setRequestOptions(new ImageRequestOptions().withRequestOptions(requestOptions));
        }
    }

}
