// Stand-in for the vendor feedback library (com.feedback.lib.zip): packs files and folders into
// a zip file.
package com.feedback.lib.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    /**
     * Zips each source into zip, folders with all they hold, under the source's own name
     * (e.g. "Logs/app.log").
     *
     * @return false when the zip could not be written
     */
    public static boolean zipFiles(String[] srcFiles, String zip) {
        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
            try {
                for (String src : srcFiles) {
                    File file = new File(src);
                    add(out, file, file.getName());
                }
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            new File(zip).delete();
            return false;
        }
    }

    private static void add(ZipOutputStream out, File file, String name) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null || children.length == 0) {
                out.putNextEntry(new ZipEntry(name + "/"));
                out.closeEntry();
                return;
            }
            for (File child : children) {
                add(out, child, name + "/" + child.getName());
            }
            return;
        }
        out.putNextEntry(new ZipEntry(name));
        Files.copy(file.toPath(), out);
        out.closeEntry();
    }
}
