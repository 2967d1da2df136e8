package com.pelnemex.apowerrec.image;

import android.content.Context;

import com.bumptech.glide.Glide;

public final class ImageLoader {


    // Returns the ImageRequests for the given context.
    public static ImageRequests getRequestManager(Context context) {
        // The cast holds only if the loader is set up to create ImageRequests as its manager.
        return (ImageRequests) Glide.with(context);
    }

}
