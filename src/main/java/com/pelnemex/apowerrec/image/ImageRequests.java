package com.pelnemex.apowerrec.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.a.a.d.h;
import com.a.a.d.m;
import com.a.a.e_2;
import com.a.a.g.d;
import com.a.a.l;

/**
 * A subtype of RequestManager that provides type specific builders or additional option
 */

public class ImageRequests extends l {

    /**
     * Request manager whose builders are all TypedRequestBuilder.
     */
    public ImageRequests(e_2 glide, h attr, m m) {
        super(glide, attr, m);
    }


    @Override
    public <ResourceType> TypedRequestBuilder<ResourceType> b(
            final Class<ResourceType> resourceClass) {
        // Every typed getter below goes through this, so the casts in d(), c() and b(Object) hold.
        return new TypedRequestBuilder<ResourceType>(a, this, resourceClass);
    }

    @SuppressWarnings("unchecked")
    @Override
    public TypedRequestBuilder<Bitmap> d() {
        return (TypedRequestBuilder<Bitmap>) super.d();
    }

    @SuppressWarnings("unchecked")
    @Override
    public TypedRequestBuilder<Drawable> c() {
        return (TypedRequestBuilder<Drawable>) super.c();
    }


    @SuppressWarnings("unchecked")
    @Override
    public TypedRequestBuilder<Drawable> b(Object model) {
        return (TypedRequestBuilder<Drawable>) super.b(model);
    }


    @Override
    protected void a(d requestOptions) {
        if (requestOptions instanceof ImageRequestOptions) {
            super.a(requestOptions);
        } else {
            super.a(new ImageRequestOptions().withRequestOptions(requestOptions));
        }
    }

}
