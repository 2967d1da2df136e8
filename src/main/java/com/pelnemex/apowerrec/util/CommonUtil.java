/*
 * Static helpers for a screen-recording app: saving a bitmap as a PNG, reading free RAM, finding
 * free space on the volume that holds the recording folder, cropping a bitmap to an oval, probing
 * microphone access, deleting files, and choosing the overlay window type. No state is kept
 * between calls. The storage methods read the output folder from SettingManager and the volume
 * roots from StorageFolderUtil and StoragePathUtils each time they run, so a settings change takes
 * effect on the next call.
 */
package com.pelnemex.apowerrec.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.WindowManager;

import com.pelnemex.apowerrec.manager.SettingManager;
import com.pelnemex.common.logger.Logger;
import com.pelnemex.common.storage.SdCardHelper;
import com.pelnemex.storage.StoragePathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CommonUtil {

    /**
     * Returns the path that was written, or an empty string when storage is not writable (an empty
     * storage path) or when any step throws. With isThumbnail set, the target is always
     * storagePath + "/temp.jpg", so each call overwrites the last one even though the bytes are
     * PNG. Otherwise strPath is used; when it is null or empty, the name is
     * System.currentTimeMillis() + ".png" appended straight to the output folder, so that folder
     * has to end with a separator.
     */
    public static String saveBitmap(
            Bitmap bm, Context context, boolean isThumbnail, String strPath, boolean recycleBitmap) {
        String picName;

        try {
            String storagePath = StorageFolderUtil.getStoragePath();
            // An empty storage path means writing is not allowed, so the method returns before any
            // file or folder is created.
            if (storagePath.equals("")) {
                // 不允许写存储
                if (recycleBitmap) {
                    if (bm != null && !bm.isRecycled()) {
                        bm.isRecycled();
                        bm = null;
                    }
                }
                return "";
            }

            File file = null;
            String fileName = null;
            if (isThumbnail) {
                fileName = storagePath + "/temp" + ".jpg";

            } else {
                if (strPath == null || strPath.equals("")) { // 自定义默认路径
                    picName = System.currentTimeMillis() + ".png";
                    picName = SettingManager.getInstance().getOutFolder() + picName;
                    fileName = picName;

                } else {
                    fileName = strPath;
                }
            }

            file = new File(fileName);
            // getParent() is null for a bare file name, and new File(null) then throws
            // NullPointerException, which the outer catch turns into an empty result.
            File parent = new File(file.getParent());
            if (parent.exists() == false) {
                parent.mkdirs();
            }
            // An existing file is kept here, but FileOutputStream truncates it, so an earlier
            // image at the same path is fully replaced.
            if (file.exists() == false) {
                file.createNewFile();
            }
                FileOutputStream fos = new FileOutputStream(file);
                // 将Bitmap压缩至输出流中
                String picSavePath = fileName;
                // The quality of 100 has no effect on PNG, which is lossless. A null bm throws
                // here and ends in the catch, the stream closed.
                try {
                    bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }
                Logger.info("Util", "saveBitmap path:" + picSavePath + "isTemp:" + isThumbnail);

                if (recycleBitmap) {
                    if (bm != null && !bm.isRecycled()) {
                        bm.isRecycled();
                    }
                }
                return picSavePath;

        } catch (Exception e) {
            e.printStackTrace();
            if (recycleBitmap) {
                if (bm != null && !bm.isRecycled()) {
                    bm.isRecycled();
                }
            }
            return "";
        }
    }

    //(1)获取系统可用内存
    public static long getAvailableMemory(Context context) {

        // Returns availMem in bytes, or 0 when the ActivityManager cannot be obtained, so callers
        // cannot tell a lookup failure from no free memory.
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager ac = getActivityManager(context);
        if (ac != null) {
            ac.getMemoryInfo(mi);
        } else {
            Logger.error("Util", "getAvailableMemory ac == null");
            return 0;
        }

        return mi.availMem;
    }

    // (2)获取ActivityManager
    public static ActivityManager getActivityManager(Context context) {
        return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    // 当前录制目录的存储空间大小
    public static long getAvailableStorageSize(boolean debug) {
        // Works out which volume holds the recording folder and returns its free bytes. Only the
        // first two entries of getAllStorageList() are candidates: index 1 is tested before index
        // 0, each by a string prefix match of its canonical path against the canonical output
        // folder. The result is 0 when the list is null, when neither prefix matches, or when
        // StatFs throws. debug only turns on logging.
        long availableExternlPahtSize = 0;
        long availableSecondPathSize = 0;
        List<String> storageList = StoragePathUtils.getAllStorageList();
        if (storageList != null) {


            String strSecondPathString = "";
            if (storageList.size() > 1) {
                strSecondPathString = storageList.get(1);
            }
            String strExternlPahtString = "";
            if (storageList.size() > 0) {
                strExternlPahtString = storageList.get(0);
            }
            String strSavePathDir = SettingManager.getInstance().getOutFolder();
            if (TextUtils.isEmpty(strSavePathDir)) {
                // With no output folder configured, the default "record/" folder under the storage
                // path stands in, so the size check still targets the real destination.
                strSavePathDir = StorageFolderUtil.getStoragePath() + "record/";
            }

            File strSavePathDirFile = new File(strSavePathDir);
            try {
                // Canonicalising resolves symlinked roots so that the prefix tests below compare
                // real paths; if it fails, the raw string is kept.
                strSavePathDir = strSavePathDirFile.getCanonicalPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (!TextUtils.isEmpty(strSecondPathString)) {
                    File strSecondPathStringFile = new File(strSecondPathString);
                    try {
                        strSecondPathString = strSecondPathStringFile.getCanonicalPath();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (debug) {
                        Logger.info("Util", "strSavePathDir:" + strSavePathDir + "strSecondPathString:" + strSecondPathString);
                    }
                    // The secondary volume is tested first, so a folder whose path matches both
                    // prefixes is measured on the secondary volume.
                    if (strSavePathDir.startsWith(strSecondPathString)) { // 自定义目录在第二存储上的


                        // StatFs is given the path as listed, not its canonical form. Free bytes
                        // are available blocks times block size, taken as longs: 1,000,000 blocks
                        // of 4096 bytes gives 4,096,000,000, which would not fit in an int.
                        StatFs stat = new StatFs(strSecondPathStringFile.getPath());
                        long blockSize = stat.getBlockSize();
                        long availableBlocks = stat.getAvailableBlocks();
                        availableSecondPathSize = availableBlocks * blockSize;
                        if (debug) {
                            Logger.info("availableSecondPathSize", "" + availableSecondPathSize);
                        }
                        return availableSecondPathSize;
                    }
                }
                if (!TextUtils.isEmpty(strExternlPahtString)) {
                    File strExternlPahtStringFile = new File(strExternlPahtString);
                    try {
                        strExternlPahtString = strExternlPahtStringFile.getCanonicalPath();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // A primary root listed as the legacy emulated mount is rewritten to the
                    // user-0 path, so an output folder canonicalised to /storage/emulated/0/...
                    // still matches it.
                    strExternlPahtString = strExternlPahtString.replace("/storage/emulated/legacy", "/storage/emulated/0");
                    if (debug) {
                        Logger.info("Util", "strSavePathDir:" + strSavePathDir + "strExternlPahtString:" + strExternlPahtString);
                    }
                    if (strSavePathDir.startsWith(strExternlPahtString)) { // 自定义目录在首存储上的


                        StatFs stat = new StatFs(strExternlPahtStringFile.getPath());
                        long blockSize = stat.getBlockSize();
                        long availableBlocks = stat.getAvailableBlocks();
                        availableExternlPahtSize = availableBlocks * blockSize;
                        if (debug) {
                            Logger.info("availableExternlPahtSize", "" + availableExternlPahtSize);
                        }
                        return availableExternlPahtSize;
                    }
                }
            } catch (Exception exception) {
                Logger.error(exception, "无权限,获取空间大小 ");
            }
        }

        return 0;
    }

    public static Bitmap toCircleBitmap(Bitmap bitmap) {
        // Draws an anti-aliased oval filling the full bounds, then draws the source with SRC_IN,
        // so only pixels inside the oval remain. A non-square input gives an ellipse. The result
        // is a new ARGB_8888 bitmap with transparent corners, and the input bitmap is not
        // recycled.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap circleBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circleBitmap);
        Paint paint = new Paint();

        RectF rect=new RectF(0, 0, width, height);
        paint.setAntiAlias(true);
        canvas.drawOval(rect,paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);

        return circleBitmap;
    }

    /**
     * 判断录音权限
     * @return 是否有录音权限
     */
    public static boolean canRecordAudio() {
        // Access is judged by actually starting a 22050 Hz mono 16-bit recorder. If its state is
        // still STOPPED after startRecording, or if building or starting it throws, the answer is
        // false. Every path releases the recorder, so the microphone is not left held.
        AudioRecord audioRecord = null;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 22050, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, AudioRecord.getMinBufferSize(22050, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT));
            audioRecord.startRecording();
            if (AudioRecord.RECORDSTATE_STOPPED == audioRecord.getRecordingState()) {
                audioRecord.release();
                return false;
            }
            audioRecord.release();
            return true;
        } catch (Exception e) {
            if (audioRecord != null) {
                audioRecord.release();
            }
            return false;
        }
    }

    /**
     * 删除源文件
     *
     * @param sourceFiles tmp files
     * @return true delete result true
     */
    public static boolean deleteFiles(Context context, List<File> sourceFiles) {
        // The result starts true and turns false if any existing file fails to delete. Null and
        // missing entries are skipped without affecting it, so an empty list returns true.
        boolean result = true;
        for (File sourceFile : sourceFiles) {
            if (sourceFile != null && sourceFile.exists()) {
                boolean isDeleted = false;
                // Files on the first secondary volume that lie outside this app's own Android/data
                // files directory are first passed to SdCardHelper. If that fails, and for every
                // other file, a plain File.delete is tried.
                if (StoragePathUtils.getSecondaryStorageList().size() > 0 && sourceFile.getAbsolutePath().startsWith(StoragePathUtils.getSecondaryStorageList().get(0)) && !sourceFile.getAbsolutePath().contains("/Android/data/" + context.getPackageName() + "/files/")) {
                    // The helper's SD card path is seeded from the first such file when it has not
                    // been set yet.
                    if (SdCardHelper.getSdCardPath() == null) {
                        SdCardHelper.setSdCardPath(sourceFile.getAbsolutePath());
                    }
                    isDeleted = SdCardHelper.deleteFromSdCard(context, sourceFile);
                }
                if (!isDeleted) {
                    isDeleted = sourceFile.delete();
                }
                if (!isDeleted) {
                    result = false;
                }
            }
        }
        return result;
    }

    // 悬浮窗窗口类型
    public static int getOverlayWindowType(){
        // Above API 25 (N_MR1) the app-overlay type is used; on API 25 and below,
        // TYPE_SYSTEM_ALERT is used.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }else{
            return WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
    }

}
