package com.pelnemex.apowerrec.host;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import com.pelnemex.apowerrec.GlobalApplication;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device for the screenshot job: its primary storage mounted at the folder EXTERNAL_STORAGE
 * names, with free space on it, and an app whose storage permission the user granted on an
 * earlier run, so its process starts with it and places its folders on that storage.
 * The device's buffer queue behind an ImageReader is here too (Queue, Frame): Robolectric
 * 4.18.1 binds its native ImageReader only up to SDK 34.
 * Use with {@code @Config(application = ShotHost.App.class, shadows = {ShotHost.Queue.class,
 * ShotHost.Frame.class})}.
 */
public class ShotHost {

    /** The app's process as the device starts it. */
    public static class App extends GlobalApplication {
        @Override
        public void onCreate() {
            try {
                // Storage is mounted and permissions granted before super.onCreate(), because the
                // app's own onCreate places its folders on that storage and needs the grant
                // already present.
                Host.mountStorage();
            } catch (IOException e) {
                // onCreate cannot throw IOException, so a failed mount ends the run here, before
                // the app starts.
                throw new IllegalStateException(e);
            }
            shadowOf(this).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
            super.onCreate();
        }
    }

    /** The primary storage. */
    public static File storage() {
        return new File(System.getenv("EXTERNAL_STORAGE"));
    }

    /** So many bytes are free on the primary storage. */
    public static void freeSpace(long bytes) {
        // Only whole blocks count; a remainder smaller than one block is dropped, so bytes below
        // BLOCK_SIZE give zero free.
        int blocks = (int) (bytes / ShadowStatFs.BLOCK_SIZE);
        // Total blocks are twice the free count, and available equals free; e.g. blocks = 1000
        // registers 2000 total, 1000 free, 1000 available.
        ShadowStatFs.registerStats(storage(), blocks * 2, blocks, blocks);
    }

    /**
     * The buffer queue behind an ImageReader's surface: each frame drawn onto the surface is
     * queued, and an acquire takes the oldest queued frame or finds none, as on Android.
     */
    @Implements(value = ImageReader.class, minSdk = 35, isInAndroidSdk = false)
    public static class Queue {
        @RealObject ImageReader reader;
        private final ArrayDeque<Bitmap> queued = new ArrayDeque<>();
        private Surface surface;

        /**
         * The native calls do nothing here; the whole queue state lives in this shadow.
         */
        @Implementation
        protected static void nativeClassInit() {
        }

        @Implementation
        protected void nativeInit(Object weakSelf, int width, int height, int maxImages, long usage, int format, int dataSpace) {
        }

        @Implementation
        protected Surface nativeGetSurface() {
            // One surface per reader, made on first request and then reused, so every frame drawn
            // feeds this reader's queue.
            if (surface == null) {
                surface = new Surface() {
                    private Bitmap locked;

                    @Override
                    public Canvas lockCanvas(Rect dirty) {
                        // Each lockCanvas gets a fresh bitmap at the reader's size, so frames
                        // already queued are never drawn over.
                        locked = Bitmap.createBitmap(reader.getWidth(), reader.getHeight(), Bitmap.Config.ARGB_8888);
                        return new Canvas(locked);
                    }

                    @Override
                    public void unlockCanvasAndPost(Canvas canvas) {
                        // Posting and acquiring share the deque under this lock, since the frame
                        // may be drawn on a different thread than the one acquiring it.
                        synchronized (queued) {
                            queued.add(locked);
                        }
                    }
                };
            }
            return surface;
        }

        /** 0: an image was acquired (ACQUIRE_SUCCESS); 1: none is queued (ACQUIRE_NO_BUFS). */
        @Implementation
        protected int nativeImageSetup(Image image) {
            Bitmap frame;
            synchronized (queued) {
                // Oldest frame first; an empty queue gives null.
                frame = queued.poll();
            }
            if (frame == null) {
                return 1;
            }
            ((Frame) Shadow.extract(image)).frame = frame;
            return 0;
        }

        @Implementation
        protected void nativeReleaseImage(Image image) {
        }

        @Implementation
        protected void nativeClose() {
        }
    }

    /** An acquired image: one RGBA plane holding the frame's pixels row by row. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", minSdk = 35, isInAndroidSdk = false)
    public static class Frame {
        @RealObject Object image;
        Bitmap frame;

        /**
         * frame is set by nativeImageSetup before the planes are asked for; without it frame is
         * null.
         */
        @Implementation
        protected Object nativeCreatePlanes(int count, int format, long usage) throws Exception {
            ByteBuffer pixels = ByteBuffer.allocateDirect(frame.getByteCount());
            frame.copyPixelsToBuffer(pixels);
            // copyPixelsToBuffer leaves the position at the end; rewinding lets readers start at
            // the first pixel.
            pixels.rewind();
            Class<?> type = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            // SurfacePlane is an inner class, so its constructor takes the enclosing image first,
            // then row stride, pixel stride and buffer.
            Constructor<?> plane = type.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
            plane.setAccessible(true);
            Object planes = Array.newInstance(type, 1);
            // Pixel stride 4 is one ARGB_8888 pixel; the row stride comes from the bitmap, e.g.
            // 1440 for a 360-pixel-wide frame.
            Array.set(planes, 0, plane.newInstance(image, frame.getRowBytes(), 4, pixels));
            return planes;
        }

        @Implementation
        protected int nativeGetWidth() {
            return frame.getWidth();
        }

        @Implementation
        protected int nativeGetHeight() {
            return frame.getHeight();
        }

        @Implementation
        protected int nativeGetFormat(int readerFormat) {
            // The image reports whatever format the reader was created with.
            return readerFormat;
        }
    }
}
