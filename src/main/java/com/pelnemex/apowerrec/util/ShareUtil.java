/*
 * Shares files through a system chooser. From Nougat on, shareFiles hands the paths to
 * MediaScannerConnection and shares the content URIs it returns once every scan has reported back.
 * On older versions it builds file URIs directly. Both routes end in startShareIntent, which picks
 * single or multiple send and takes the MIME type from getMIMEType's extension table.
 */
package com.pelnemex.apowerrec.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareUtil {
    /**
     * Keys are lower-case extensions including the leading dot, matching what getMIMEType cuts
     * from a file name.
     */
    private static final String[][] MIME_TYPES = {
            {".3gp", "video/*"},
            {".apk", "application/vnd.android.package-archive"},
            {".asf", "video/*"},
            {".avi", "video/*"},
            {".bin", "application/*"},
            {".bmp", "image/*"},
            {".c", "text/*"},
            {".class", "application/*"},
            {".conf", "text/*"},
            {".cpp", "text/*"},
            {".doc", "application/*"},
            {".docx", "application/*"},
            {".xls", "application/*"},
            {".xlsx", "application/*"},
            {".exe", "application/*"},
            {".gif", "image/*"},
            {".gtar", "application/*"},
            {".gz", "application/*"},
            {".h", "text/*"},
            {".htm", "text/*"},
            {".html", "text/*"},
            {".jar", "application/*"},
            {".java", "text/*"},
            {".jpeg", "image/*"},
            {".jpg", "image/*"},
            {".js", "application/*"},
            {".log", "text/*"},
            {".m3u", "audio/*"},
            {".m4a", "audio/*"},
            {".m4b", "audio/*"},
            {".m4p", "audio/*"},
            {".m4u", "video/*"},
            {".m4v", "video/*"},
            {".mov", "video/*"},
            {".mp2", "audio/*"},
            {".mp3", "audio/*"},
            {".mp4", "video/*"},
            {".mpc", "application/*"},
            {".mpe", "video/*"},
            {".mpeg", "video/*"},
            {".mpg", "video/*"},
            {".mpg4", "video/*"},
            {".mpga", "audio/*"},
            {".msg", "application/*"},
            {".ogg", "audio/*"},
            {".pdf", "application/*"},
            {".png", "image/*"},
            {".pps", "application/*"},
            {".ppt", "application/*"},
            {".pptx", "application/*"},
            {".prop", "text/*"},
            {".rc", "text/*"},
            {".rmvb", "video/*"},
            {".rtf", "application/*"},
            {".sh", "text/*"},
            {".tar", "application/*"},
            {".tgz", "application/*"},
            {".txt", "text/*"},
            {".wav", "audio/*"},
            {".wma", "audio/*"},
            {".wmv", "video/*"},
            {".wps", "application/*"},
            {".xml", "text/*"},
            {".z", "application/*"},
            {".zip", "application/*"},
            {"", "*/*"}
    };

    private static String getMIMEType(File file) {
        String type = "*/*";
        String fName = file.getName();
        int dotIndex = fName.lastIndexOf(".");
        if (dotIndex < 0) {
            return type;
        }
        String end = fName.substring(dotIndex, fName.length()).toLowerCase();
        if (end == "") return type;
        for (int i = 0; i < MIME_TYPES.length; i++) {
            if (end.equals(MIME_TYPES[i][0]))
                type = MIME_TYPES[i][1];
        }
        return type;
    }

    public static void shareFiles(Context context, List<String> paths, boolean always) {
        // A null or empty list returns without showing a chooser.
        if (paths == null || paths.size() == 0) {
            return;
        }
        String type = null;
        ArrayList<Uri> uris = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String[] files = new String[paths.size()];
            paths.toArray(files);
            shareFilesAfterScan(context, files, always);
            return;
        }

        for (String path : paths) {
            File file = new File(path);
            // type is overwritten for each file, so with several files the last file's MIME type
            // is the one passed on.
            type = getMIMEType(file);

            Uri contentUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
            else
                contentUri = Uri.fromFile(file);
            uris.add(contentUri);
        }


        startShareIntent(context, uris, type, always);

    }

    private static void startShareIntent(Context context, ArrayList<Uri> uris, String type, boolean always) {
        // One URI uses ACTION_SEND with a single stream extra; two or more use
        // ACTION_SEND_MULTIPLE with the whole list.
        boolean multiple = uris.size() > 1;
        Intent shareIntent = new Intent(multiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        // The grant flags give the receiving app read and write access to the shared URIs;
        // NEW_TASK lets a non-Activity context start the intent.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (multiple) {
            shareIntent.setType(always ? type : "*/*");
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            shareIntent.setType(type);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }
        Intent chooser = Intent.createChooser(shareIntent, "Share");
        // The chooser is the intent actually started, so it needs NEW_TASK too when the context is
        // not an Activity.
        chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    private static void shareFilesAfterScan (final Context context, final String[] paths, final boolean always) {
        final ArrayList<Uri> uris = new ArrayList<>();
        // Passing null MIME types lets the scanner work them out itself; the listener is called
        // once for each path.
        MediaScannerConnection.scanFile(context, paths, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        // URIs collect in completion order, not input order; when the count
                        // reaches the number of paths the share starts, typed by whichever path
                        // finished last.
                        uris.add(uri);
                        if (uris.size() == paths.length) {
                            File file = new File(path);
                            String type = getMIMEType(file);
                            startShareIntent(context, uris, type, always);
                        }
                    }
                });
    }
}
