package com.jallavel.snplugin.imgnet;

import java.io.File;

public class FileHelper {
    /**
     * The file's length in bytes.
     */
    public static long getFileSize(File file) {
        return file.length();
    }
}
