// Stand-in for Luban-turbo's image compressor (not served by a registry we reach):
// compresses one image off the main thread and hands the result back on it.
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

import top.zibin.luban.turbo.TurboCompressor;

public class Luban {
    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 60;

    private String path;
    /**
     * Starts at 0 here, so without ignoreBy only an empty file passes through; Luban's own default
     * is 100 KB.
     */
    private int ignoreKb;
    private String targetDir;
    private CompressionPredicate predicate;
    private OnCompressListener listener;

    private Luban() {
    }

    /**
     * The context is dropped. Luban uses it for a default target folder, which this stub lacks, so
     * without setTargetDir a compressed file can't be created.
     */
    public static Luban with(Context context) {
        return new Luban();
    }

    public Luban load(String path) {
        this.path = path;
        return this;
    }

    /** Files of at most this many KB come back as they are. */
    public Luban ignoreBy(int kb) {
        this.ignoreKb = kb;
        return this;
    }

    public Luban setTargetDir(String targetDir) {
        this.targetDir = targetDir;
        return this;
    }

    public Luban filter(CompressionPredicate predicate) {
        this.predicate = predicate;
        return this;
    }

    public Luban setCompressListener(OnCompressListener listener) {
        this.listener = listener;
        return this;
    }

    public void launch() {
        listener.onStart();
        final Handler main = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                final File result = compress();
                main.post(() -> listener.onSuccess(result));
            } catch (final Exception e) {
                main.post(() -> listener.onError(e));
            }
        });
    }

    /** Decodes at the smallest power-of-two reduction that brings the longer side to MAX_SIDE or less. */
    private File compress() throws IOException {
        File source = new File(path);
        if ((predicate != null && !predicate.apply(path)) || source.length() <= ignoreKb * 1024L) {
            return source;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int side = Math.max(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (side / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("cannot decode " + path);
        }
        File out = File.createTempFile("luban", ".jpg", new File(targetDir));
        TurboCompressor.compress(bitmap, QUALITY, out.getPath());
        return out;
    }
}
