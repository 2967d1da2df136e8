/*
 * Creates a folder with its parents and counts an existing folder as success.
 */
package com.pelnemex.common.storage;

import android.content.Context;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtil {

    /**
     * 创建文件夹（含父文件夹），创建成功或已存在时返回 true。
     */
    public static boolean createDirs(Context context, File dir) {
        return dir.mkdirs() || dir.isDirectory();
    }
}
