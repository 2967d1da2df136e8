// Stand-in for the vendor feedback library (com.feedback.lib.sender): uploads a feedback (email,
// message, optional zip) as a multipart POST to "/feedback" on the server named by the
// "vendor.server" setting (see com.vendorstub.VendorServer); it calls no other host.
package com.feedback.lib.sender;

import com.feedback.lib.sdk.FeedbackSdk;
import com.vendorstub.VendorServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.UUID;

public class FeedbackSender {

    /**
     * Sends a text-only feedback.
     *
     * @see #send(String, String, String, boolean)
     */
    public static boolean send(String email, String content, boolean async) {
        return send(email, content, null, async);
    }

    /**
     * Sends a feedback with the file at zipPath attached (none when null).
     *
     * @param async true: send on a new thread and return at once (always true);
     *              false: send on this thread
     * @return whether the server took the feedback
     */
    public static boolean send(final String email, final String content, final String zipPath, boolean async) {
        if (async) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    post(email, content, zipPath);
                }
            }).start();
            return true;
        }
        return post(email, content, zipPath);
    }

    private static boolean post(String email, String content, String zipPath) {
        String boundary = "----feedback" + UUID.randomUUID().toString().replace("-", "");
        try {
            HttpURLConnection connection = (HttpURLConnection) VendorServer.resolve("/feedback").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = connection.getOutputStream();
            try {
                writeField(out, boundary, "email", email);
                writeField(out, boundary, "content", content);
                String app = FeedbackSdk.getAppName();
                if (app != null) {
                    writeField(out, boundary, "app", app);
                }
                if (zipPath != null) {
                    File zip = new File(zipPath);
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                            + zip.getName() + "\"\r\nContent-Type: application/zip\r\n\r\n").getBytes("UTF-8"));
                    Files.copy(zip.toPath(), out);
                    out.write("\r\n".getBytes("UTF-8"));
                }
                out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            } finally {
                out.close();
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            return code == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            return false;
        }
    }

    private static void writeField(OutputStream out, String boundary, String name, String value) throws IOException {
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name
                + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + value + "\r\n").getBytes("UTF-8"));
    }
}
