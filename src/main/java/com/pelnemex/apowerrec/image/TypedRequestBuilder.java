package com.pelnemex.apowerrec.image;

import com.a.a.c.b.h;
import com.a.a.e_2;
import com.a.a.g.d;
import com.a.a.k;
import com.a.a.l;

/**
 * Keeps its options as ImageRequestOptions, wrapping any plain base options before changing them.
 */
public class TypedRequestBuilder<TranscodeType> extends k<TranscodeType> {

    TypedRequestBuilder(e_2 glide, l requestManager, Class<TranscodeType> transcodeClass) {
        super(glide, requestManager, transcodeClass);
    }

    @SuppressWarnings("unchecked, checked")
    public TypedRequestBuilder<TranscodeType> diskCacheStrategy(h diskCacheStrategy) {
        // If the options are not already this type they are copied into a new ImageRequestOptions
        // first, so the typed methods can be used.
        if (this.d() instanceof ImageRequestOptions) {
            this.b = ((ImageRequestOptions) this.d()).withDiskCacheStrategy(diskCacheStrategy);
        } else {
            this.b = new ImageRequestOptions()
                    .withRequestOptions(b)
                    .withDiskCacheStrategy(diskCacheStrategy);
        }
        return this;
    }

    /**
     * Applies withCrossFade, using the same wrap-or-reuse step as above.
     */
    public TypedRequestBuilder<TranscodeType> withCrossFade() {
        if (this.d() instanceof ImageRequestOptions) {
            this.b = ((ImageRequestOptions) this.d()).withCrossFade();
        } else {
            this.b = new ImageRequestOptions().withRequestOptions(b).withCrossFade();
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    public TypedRequestBuilder<TranscodeType> apply(d requestOptions) {
        // The casts rely on the base methods returning this builder.
        return (TypedRequestBuilder<TranscodeType>) super.b(requestOptions);
    }


    @SuppressWarnings("unchecked")
    public TypedRequestBuilder<TranscodeType> load(Object model) {
        return (TypedRequestBuilder<TranscodeType>) super.b(model);
    }

    @SuppressWarnings("unchecked")
    public TypedRequestBuilder<TranscodeType> transition() {
        return (TypedRequestBuilder<TranscodeType>) super.c();
    }


}
