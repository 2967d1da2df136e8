// Stand-in for the vendor update library (com.base.lib.update): asks the update server for the
// newest version over HTTP and downloads its apk. It only ever talks to the server named by the
// "vendor.server" setting (see com.vendorstub.VendorServer), never to the host it is given.
package com.base.lib.update;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.vendorstub.VendorServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Checks for and downloads updates on background threads; the listener hears of it on the main
 * thread.
 */
public class Updater {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private UpdateListener listener;
    /**
     * The running download; cancelDownload stops it.
     */
    private volatile Download download;

    public Updater(Context context) {
        this.context = context;
    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Posts params as a form to url and reads the newest version from the JSON answer
     * ({"version_name", "download_url", "descriptions": {language: text}}). A version newer than
     * the installed one gives onCheckResult(1, info), anything else onNoUpdate.
     */
    public void checkUpdate(final String url, final Map<String, String> params) {
        listener.onCheckStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder form = new StringBuilder();
                    if (params != null) {
                        for (Map.Entry<String, String> entry : params.entrySet()) {
                            if (form.length() > 0) {
                                form.append('&');
                            }
                            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                        }
                    }
                    HttpURLConnection connection = (HttpURLConnection) VendorServer.resolve(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(form.toString().getBytes("UTF-8"));
                    out.close();
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("update check answered " + connection.getResponseCode());
                    }
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        body.write(buffer, 0, read);
                    }
                    in.close();
                    connection.disconnect();

                    JSONObject json = new JSONObject(body.toString("UTF-8"));
                    final UpdateInfo info = new UpdateInfo();
                    info.versionName = json.optString("version_name", null);
                    info.downloadUrl = json.optString("download_url", null);
                    info.descriptions = new HashMap<>();
                    JSONObject descriptions = json.optJSONObject("descriptions");
                    if (descriptions != null) {
                        Iterator<String> keys = descriptions.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            info.descriptions.put(key, descriptions.getString(key));
                        }
                    }
                    final boolean newer = info.versionName != null
                            && compareVersion(info.versionName, installedVersion()) > 0;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (newer) {
                                listener.onCheckResult(1, info);
                            } else {
                                listener.onNoUpdate();
                            }
                        }
                    });
                } catch (final IOException | JSONException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCheckResult(0, e);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Downloads info's apk to dir/name on a background thread, reporting each new percent.
     */
    public void download(final UpdateInfo info, final String dir, final String name) {
        final Download task = new Download();
        download = task;
        listener.onDownloadStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(dir, name);
                try {
                    new File(dir).mkdirs();
                    HttpURLConnection connection = (HttpURLConnection) VendorServer.resolve(info.downloadUrl).openConnection();
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("download answered " + connection.getResponseCode());
                    }
                    final int total = connection.getContentLength();
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    int done = 0;
                    long lastPercent = -1;
                    int read;
                    try {
                        while ((read = in.read(buffer)) != -1) {
                            if (task.cancelled) {
                                break;
                            }
                            out.write(buffer, 0, read);
                            done += read;
                            long percent = total > 0 ? done * 100L / total : -1;
                            if (percent != lastPercent && total > 0) {
                                lastPercent = percent;
                                final int downloaded = done;
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onDownloadProgress(downloaded, total);
                                    }
                                });
                            }
                        }
                    } finally {
                        out.close();
                        in.close();
                        connection.disconnect();
                    }
                    if (task.cancelled) {
                        file.delete();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDownloadCancel();
                            }
                        });
                        return;
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadComplete();
                        }
                    });
                } catch (IOException e) {
                    file.delete();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadFailed();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Stops the running download, if any; its partial file is deleted.
     */
    public void cancelDownload() {
        Download task = download;
        if (task != null) {
            task.cancelled = true;
        }
    }

    /**
     * Compares dotted numeric versions part by part ("1.10" > "1.9", "1.0" == "1"); a missing or
     * non-numeric part counts as 0, so null and "" are the lowest.
     *
     * @return negative, 0 or positive as a is lower than, equal to or higher than b
     */
    public static int compareVersion(String a, String b) {
        String[] partsA = a == null ? new String[0] : a.trim().split("\\.");
        String[] partsB = b == null ? new String[0] : b.trim().split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            int result = Long.compare(versionPart(partsA, i), versionPart(partsB, i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static long versionPart(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        // Only the leading digits count, so "2-beta" reads as 2.
        String part = parts[index].replaceAll("^(\\d*).*$", "$1");
        return part.isEmpty() ? 0 : Long.parseLong(part);
    }

    private String installedVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static class Download {
        volatile boolean cancelled;
    }
}
