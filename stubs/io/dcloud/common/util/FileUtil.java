// Stand-in for uni-app's SDK (the host that loads the plug-in; in no registry we reach):
// opens a file for a module.
package io.dcloud.common.util;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileUtil {
    /** The file's stream, or null where it can't be opened. */
    public static InputStream getFileInputStream(Context context, String path) {
        try {
            return new FileInputStream(path);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
