package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.pelnemex.apowerrec.image.CacheConfigModule;
import com.pelnemex.apowerrec.image.ImageRequests;

import java.util.Collections;
import java.util.Set;

/**
 * The app's entry into Glide, which looks this class up by its name when it is first used: it
 * applies CacheConfigModule and makes every request manager an ImageRequests, as ImageLoader
 * expects.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    private final CacheConfigModule appGlideModule = new CacheConfigModule();

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    /**
     * No module classes are excluded, so an empty set means none is skipped.
     */
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // Glide builds every request manager through this factory, so each one is an ImageRequests
        // made from the glide, lifecycle and tree node it passes in.
        return new RequestManagerRetriever.RequestManagerFactory() {
            @Override
            public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode) {
                return new ImageRequests(glide, lifecycle, treeNode);
            }
        };
    }
}
