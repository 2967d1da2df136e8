/*
 * Stand-in for the outside image-loading library: the loader itself. b(context) builds it once,
 * letting the app's module set it up, and returns its request manager. A load shows a bitmap from
 * the memory cache at once, else decodes a frame of the video file in the background, fits it to
 * the target and sets it on the main thread, unless the view was given another request meanwhile.
 */
package com.a.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.a.a.c.b.b.g;
import com.a.a.g.d;
import com.pelnemex.apowerrec.image.CacheConfigModule;
import com.pelnemex.apowerrec.image.ImageRequests;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class e_2 {

    private static volatile e_2 instance;

    private final g memoryCache;
    private final l requestManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The request each view waits for; only touched on the main thread. */
    private final Map<ImageView, Object> pending = new WeakHashMap<>();
    private final ExecutorService decoder = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "image-decode");
            thread.setDaemon(true);
            return thread;
        }
    });

    e_2(g memoryCache) {
        this.memoryCache = memoryCache;
        // The app's typed request manager, as the library's generated code would wire it in.
        this.requestManager = new ImageRequests(this, new com.a.a.d.h() {
        }, new com.a.a.d.m() {
        });
    }

    /**
     * The app's request manager; the loader is built on first use, with the app's module applied.
     */
    public static l b(Context context) {
        if (instance == null) {
            synchronized (e_2.class) {
                if (instance == null) {
                    f_2 builder = new f_2();
                    new CacheConfigModule().a(context.getApplicationContext(), builder);
                    instance = builder.build();
                }
            }
        }
        return instance.requestManager;
    }

    /**
     * Main thread only. The target size is the override size, else the view's size once it has
     * been laid out.
     */
    void load(Object model, final d options, final ImageView view) {
        final String path = model instanceof File ? ((File) model).getAbsolutePath() : String.valueOf(model);
        final Object request = new Object();
        pending.put(view, request);
        Bitmap cached = options.skipMemoryCache ? null : memoryCache.get(path);
        if (cached != null) {
            pending.remove(view);
            view.setImageBitmap(cached);
            return;
        }
        view.setImageDrawable(null);
        if (options.overrideWidth > 0 && options.overrideHeight > 0) {
            decode(path, options, options.overrideWidth, options.overrideHeight, view, request);
        } else if (view.getWidth() > 0 && view.getHeight() > 0) {
            decode(path, options, view.getWidth(), view.getHeight(), view, request);
        } else {
            view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    if (pending.get(view) == request) {
                        decode(path, options, view.getWidth(), view.getHeight(), view, request);
                    }
                    return true;
                }
            });
        }
    }

    private void decode(final String path, final d options, int width, int height,
                        final ImageView view, final Object request) {
        final int targetWidth = Math.round(width * options.sizeMultiplier);
        final int targetHeight = Math.round(height * options.sizeMultiplier);
        decoder.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap frame = null;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    frame = retriever.getFrameAtTime(0);
                } catch (RuntimeException e) {
                    // Not a readable video: the view stays empty.
                } finally {
                    try {
                        retriever.release();
                    } catch (IOException e) {
                        // Nothing left to free.
                    }
                }
                if (frame != null && targetWidth > 0 && targetHeight > 0) {
                    frame = fit(frame, options.crop, targetWidth, targetHeight);
                }
                if (frame != null && !options.skipMemoryCache) {
                    memoryCache.put(path, frame);
                }
                final Bitmap result = frame;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pending.get(view) != request) {
                            return;
                        }
                        pending.remove(view);
                        view.setImageBitmap(result);
                        if (result != null && options.crossFade) {
                            view.setAlpha(0f);
                            view.animate().alpha(1f).setDuration(300);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap fit(Bitmap frame, int crop, int width, int height) {
        switch (crop) {
            case d.CROP_CENTER:
                return ThumbnailUtils.extractThumbnail(frame, width, height);
            case d.CROP_FIT_CENTER:
            case d.CROP_CENTER_INSIDE:
                float scale = Math.min((float) width / frame.getWidth(), (float) height / frame.getHeight());
                if (crop == d.CROP_CENTER_INSIDE && scale >= 1f) {
                    return frame;
                }
                return Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
                        Math.max(1, Math.round(frame.getHeight() * scale)), true);
            case d.CROP_CIRCLE:
                int size = Math.min(width, height);
                Bitmap square = ThumbnailUtils.extractThumbnail(frame, size, size);
                Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                new Canvas(circle).drawCircle(size / 2f, size / 2f, size / 2f, paint);
                return circle;
            default:
                return frame;
        }
    }
}
