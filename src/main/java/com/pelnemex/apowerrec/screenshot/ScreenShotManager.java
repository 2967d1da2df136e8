/*
 * Captures one screenshot from a MediaProjection. startScreenshot keeps the projection and mirrors
 * the screen through a VirtualDisplay into an ImageReader. After 400 ms on the main thread it runs
 * takeScreenshot, which copies the newest frame into a Bitmap, strips the row padding, saves the
 * image, has the media scanner index it and shows a 3 s preview. The display, reader and
 * projection are shared fields that release frees and nulls. takeScreenshot ends each return by
 * posting code 39 and releasing, and startScreenshot does the same when the capture throws.
 */
package com.pelnemex.apowerrec.screenshot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.pelnemex.common.logger.Logger;
import com.pelnemex.apowerrec.GlobalApplication;
import com.pelnemex.apowerrec.R;
import com.pelnemex.apowerrec.model.ResultEvent;
import com.pelnemex.apowerrec.ui.fab.FloatActionBtnManager;
import com.pelnemex.apowerrec.util.AppConstants;
import com.pelnemex.apowerrec.util.CommonUtil;

import org.greenrobot.eventbus.EventBus;

public class ScreenShotManager {
    VirtualDisplay virtualDisplay;
    ImageReader imageReader;
    /**
     * Owned from startScreenshot on; release stops it, so the next shot needs a fresh projection.
     */
    MediaProjection mediaProjection;

    /**
     * Bound to the main looper, so the delayed capture, including the bitmap copy and the file
     * save, runs on the UI thread, as do the toasts and the hiding of the preview.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {
    };

    // 静态内部类实现单例模式
    private static class SingletonHolder {
        /**
         * The JVM initializes this holder once, on the first getInstance call, which makes
         * creation lazy without locking.
         */
        public static final ScreenShotManager INSTANCE = new ScreenShotManager();
    }

    // 对静态内部类的引用，实现单例模式
    public static ScreenShotManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private ScreenShotManager() {
    }

    public void startScreenshot(final Context context, MediaProjection mediaProjection, final String fileName) {
        this.mediaProjection = mediaProjection;
        // The display must exist before the delayed capture runs, because frames reach the reader
        // only through it.
        setupVirtualDisplay(context);

        // 延时后再截屏
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // If no frame has reached the reader by this time, acquireLatestImage returns
                    // null and takeScreenshot takes its failure path.
                    takeScreenshot(context, fileName);
                } catch (RuntimeException ex) {
                    // Covers exceptions thrown during the capture, such as in the bitmap copy or
                    // the save; resources are freed and code 39 is posted as on the other
                    // outcomes.
                    Logger.logException(ex, "ScreenShottake screenshot!");
                    release();
                    ResultEvent resultEvent = new ResultEvent();
                    resultEvent.code = 39;
                    EventBus.getDefault().post(resultEvent);
                }
            }
        }, 400);
    }

    public void release() {
        // The display goes first, so it stops drawing into the reader's surface before the reader
        // closes. Each field is nulled, which makes repeated calls harmless.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
    }

    // 设置截屏的虚拟屏，即在MediaProjection上创建VirtualDisplay (被绑到Surface上)
    private void setupVirtualDisplay(Context context) {
        Log.i("ScreenShot", "开始外部截图");
        // Width takes AppConstants.screenWidth and height takes screenHeight in portrait, swapped
        // in landscape; the reader and display must use the same pair as takeScreenshot.
        int screenWidth = AppConstants.screenWidth;
        int screenHeight = AppConstants.screenHeight;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏
            Logger.info("自动判断现在是横屏！");
            screenWidth = AppConstants.screenHeight;
            screenHeight = AppConstants.screenWidth;
        } else {
            //竖屏
            Logger.info("自动判断现在是竖屏！");
        }
        // Example: in landscape, with screenWidth 1080 and screenHeight 1920, the reader is
        // 1920×1080. Capacity 2 lets acquireLatestImage take the newest frame while older ones are
        // dropped.
        imageReader = ImageReader
                .newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 2);

        // AUTO_MIRROR shows the default display's content, and drawing to the reader's surface
        // turns each mirrored frame into an Image the reader can hand out.
        virtualDisplay = mediaProjection
                .createVirtualDisplay("ScreenShot-apowersoftrecord-screenshot-display",
                        screenWidth, screenHeight, AppConstants.screenDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null,
                        new Handler(Looper.getMainLooper()));
    }

    // 截屏
    @SuppressLint("NewApi")
    public void takeScreenshot(Context context, String fileName) {
        Logger.infoWithTag("ScreenShot", "执行截屏");
        int screenWidth = AppConstants.screenWidth;
        int screenHeight = AppConstants.screenHeight;
        final ResultEvent resultEvent = new ResultEvent();
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏
            Logger.info("自动判断现在是横屏！");
            screenWidth = AppConstants.screenHeight;
            screenHeight = AppConstants.screenWidth;
        } else {
            //竖屏
            Logger.info("自动判断现在是竖屏！");
        }
        long start = System.currentTimeMillis();
        if (imageReader == null) {
            Log.i("ScreenShot", "mImageReader is null !");
            imageReader = ImageReader
                    .newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 5);
        }

        Image image = imageReader.acquireLatestImage();
        // Every early failure still posts code 39 so listeners always get a result, and releases
        // the capture as a finished shot does.
        if (image == null) {
            Logger.logWithTag("ScreenShot", "takeScreenshot image is null!!");
            showToast(R.string.screenshot_error_tips, Toast.LENGTH_SHORT);
            resultEvent.code = 39;
            EventBus.getDefault().post(resultEvent);
            release();
            return;
        }

        Image.Plane[] planes = image.getPlanes();
        if (planes == null || planes.length == 0 || planes[0].getBuffer() == null) {
            Logger.logWithTag("ScreenShot", "takeScreenshot planes is null or buffer is null!!");
            showToast(R.string.screenshot_error_tips, Toast.LENGTH_SHORT);
            resultEvent.code = 39;
            EventBus.getDefault().post(resultEvent);
            // Unlike the null-image branch, an image was acquired here and must be closed to
            // return the reader's slot.
            image.close();
            release();
            return;
        }

        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        // 每行末尾多出的填充字节数
        int rowPadding = rowStride - pixelStride * screenWidth;
        // Example: pixelStride 4 and width 1080 need 4320 bytes per row. With rowStride 4352,
        // rowPadding is 32 and bitmapWidth is 1080 + 32/4 = 1088. copyPixelsFromBuffer fills the
        // bitmap row after row, so its width must span the padding, or the rows would shift.
        int bitmapWidth = screenWidth + rowPadding / pixelStride;

        Bitmap bitmap = Bitmap
                .createBitmap(bitmapWidth, screenHeight, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(planes[0].getBuffer());


        // The bitmap now holds its own pixels, so the frame can go back to the reader this early.
        image.close();

        // Cropping keeps the leftmost screenWidth columns, for example cutting 1088 down to 1080,
        // which drops the padding pixels.
        if (rowPadding > 0) {
            // 裁掉行填充部分
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, screenWidth, screenHeight);
        }

        if (bitmap != null) {
            String path = CommonUtil
                    .saveBitmap(bitmap, GlobalApplication.getInstance(), false, fileName, true);
            showToast(GlobalApplication.getInstance().getString(R.string.screenshot_success),
                    Toast.LENGTH_SHORT);
            MediaScannerConnection
                    .scanFile(GlobalApplication.getAppContext(), new String[]{path}, null, null);
            Logger.logWithTag("ScreenShot", "scanFile over！");
            FloatActionBtnManager.getInstance().showPreview(bitmap);
            //3秒后隐藏预览图片
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FloatActionBtnManager.getInstance().hidePreview();
                }
            }, 3000);
        } else {
            showToast(R.string.screenshot_error_tips, Toast.LENGTH_SHORT);
        }
        // data stays null, so the same code 39 marks a finished attempt whether or not the bitmap
        // was saved.
        resultEvent.code = 39;
        EventBus.getDefault().post(resultEvent);
        Log.i("ScreenShot",
                "生成bitmap时间：" + (System.currentTimeMillis() - start) + "ms");

        release();
    }

    /**
     * Posting through mainHandler with a 50 ms delay lets callers on any thread show a toast; here
     * message is a string resource id, and the overload below takes plain text.
     */
    private void showToast(final int message, final int duration) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GlobalApplication.getInstance(), message, duration).show();
            }
        }, 50);
    }

    private void showToast(final String message, final int duration) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(GlobalApplication.getInstance(), message, duration).show();
            }
        }, 50);
    }
}
