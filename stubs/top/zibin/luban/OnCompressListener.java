// Stand-in for Luban-turbo's image compressor (not served by a registry we reach).
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
