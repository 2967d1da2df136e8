/*
 * RequestBuilder subtype whose chaining methods return TypedRequestBuilder, so calls keep this
 * type after apply, load and transition. diskCacheStrategy and centerCrop write to the inherited
 * requestOptions field. If the mutable options are already ImageRequestOptions, they are changed
 * directly; otherwise the current options are first copied into a new ImageRequestOptions.
 */
package com.pelnemex.apowerrec.image;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class TypedRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> {

    /**
     * Package-private, so builders are created only from this package; in the shown code that is
     * ImageRequests.as().
     */
    TypedRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass) {
        super(glide, requestManager, transcodeClass);
    }

    @SuppressWarnings("unchecked, checked")
    public TypedRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        // Glide's getMutableOptions clones the options while they are still the manager's shared
        // defaults, so the change leaves those defaults untouched.
        if (getMutableOptions() instanceof ImageRequestOptions) {
            requestOptions = ((ImageRequestOptions) getMutableOptions()).withDiskCacheStrategy(diskCacheStrategy);
        } else {
            // apply copies the existing options first, so the strategy set afterwards wins over
            // any strategy already there.
            requestOptions = new ImageRequestOptions()
                    .withRequestOptions(requestOptions)
                    .withDiskCacheStrategy(diskCacheStrategy);
        }
        return this;
    }

    /**
     * Applies withCenterCrop, using the same wrap-or-reuse step as above.
     */
    public TypedRequestBuilder<TranscodeType> centerCrop() {
        if (getMutableOptions() instanceof ImageRequestOptions) {
            requestOptions = ((ImageRequestOptions) getMutableOptions()).withCenterCrop();
        } else {
            requestOptions = new ImageRequestOptions().withRequestOptions(requestOptions).withCenterCrop();
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    public TypedRequestBuilder<TranscodeType> apply(RequestOptions requestOptions) {
        // RequestBuilder returns this same builder from apply, load and transition, so these casts
        // only narrow the static type for chaining.
        return (TypedRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }


    @SuppressWarnings("unchecked")
    public TypedRequestBuilder<TranscodeType> load(Object model) {
        return (TypedRequestBuilder<TranscodeType>) super.load(model);
    }

    @SuppressWarnings("unchecked")
    public TypedRequestBuilder<TranscodeType> transition(TransitionOptions<?, ? super TranscodeType> options) {
        return (TypedRequestBuilder<TranscodeType>) super.transition(options);
    }


}
