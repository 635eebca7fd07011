package com.jallavel.snplugin.imgnet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.common.util.FileUtil;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.ImgChecker;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;
import top.zibin.luban.turbo.TurboCompressor;

public class SnUniImageModule extends UniModule {
    /**
     * Used both to locate the output folder and, with the file name appended, as the "path" sent
     * back to JS, so returned paths stay in this relative form rather than absolute ones.
     */
    private String folderPath = "_doc/compressImages/";

    @UniJSMethod
    public void nativeCompressImage(JSONObject jsonObject, UniJSCallback callback) {
        String src = jsonObject.getString("src");
        // quality 压缩质量，未设置或不大于0时取60
        int quality = jsonObject.containsKey("quality") ? jsonObject.getIntValue("quality") : 60;
        if (quality <= 0) {
            quality = 60;
        }
        if (TextUtils.isEmpty(src)) {
            reject(callback, "图片路径错误");
            return;
        }

        // The same prefix stripping is applied to the output folder below, so input and output
        // paths are plain filesystem paths.
        String tagSrc = mUniSDKInstance.rewriteUri(Uri.parse(src), "file").toString();

        final String realPath = tagSrc.substring(7);
        // Missing files are rejected before any background work is queued.
        if (!new File(realPath).exists()) {
            reject(callback, "图片不存在");
            return;
        }

        // 保存地址
        Uri tagUri = mUniSDKInstance.rewriteUri(Uri.parse(folderPath), "file");
        String folderTag = tagUri.toString().substring(7);
        final File folderFile = new File(folderTag);
        // The folder is created on first use and reused by later calls; the mkdirs result is not
        // checked.
        if (!folderFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            folderFile.mkdirs();
        }

        // The anonymous Runnable needs an effectively final copy because quality is reassigned
        // above.
        final int finalQuality = quality;
        // SERIAL_EXECUTOR runs queued tasks one after another off the calling thread, so
        // overlapping calls never decode at the same time.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The output name is the current time in milliseconds followed by .jpg.
                    final File tagImg = new File(folderFile, System.currentTimeMillis() + ".jpg");
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    //设置为缩小该值的倍数
                    options.inSampleSize = 4;
                    // With inSampleSize 4 each dimension is quartered whatever the quality, e.g. a
                    // 4000x3000 source decodes to about 1000x750.
                    Bitmap bitmap = decodeBitmap(realPath, options);

                    // The JPEG check and the orientation read each open their own stream through
                    // createInputStream; sources that are not JPEG are encoded without rotation.
                    Bitmap rotateImg = ImgChecker.SINGLE.isJPG(createInputStream(realPath)) ? rotatingImage(bitmap, ImgChecker.SINGLE.getOrientation(createInputStream(realPath))) : bitmap;
                    // TurboCompressor encodes the bitmap at finalQuality and writes it straight to
                    // the output file.
                    TurboCompressor.compress(rotateImg, finalQuality, tagImg.getAbsolutePath());
                    resolve(callback, new JSONObject() {{
                        put("path", folderPath + tagImg.getName());
                        // The size is read from the written file, not from the source.
                        put("size", FileHelper.getFileSize(tagImg));
                    }}, false);
                } catch (Exception e) {
                    // Any failure in decoding, rotating or writing reaches JS as code -1 with the
                    // exception message.
                    reject(callback, e.getMessage());
                }
            }
        });
    }

    /**
     * widthScale is checked first, so it wins when both scale keys are present; with neither key
     * Luban decides how much to compress.
     */
    @UniJSMethod
    public void compressImage(JSONObject jsonObject, final UniJSCallback callback) {
        String src = jsonObject.getString("src");
        if (TextUtils.isEmpty(src)) {
            reject(callback, "图片路径错误");
            return;
        }

        String tagSrc = mUniSDKInstance.rewriteUri(Uri.parse(src), "file").toString();

        final String realPath = tagSrc.substring(7);
        if (!new File(realPath).exists()) {
            reject(callback, "图片不存在");
            return;
        }

        // 保存地址
        Uri tagUri = mUniSDKInstance.rewriteUri(Uri.parse(folderPath), "file");
        String folderTag = tagUri.toString().substring(7);
        final File folderFile = new File(folderTag);
        if (!folderFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            folderFile.mkdirs();
        }

        if (jsonObject.containsKey("widthScale")) {
            double scale = jsonObject.getDoubleValue("widthScale");
            // Only a scale strictly between 0 and 1 is accepted, e.g. 0.5 asks for roughly half
            // the width.
            if (scale > 0 && scale < 1) {
                compress(realPath, folderFile, scale, true, callback);
            } else {
                reject(callback, "scale必须大于0小于1.0");
            }
        } else if (jsonObject.containsKey("heightScale")) {
            double scale = jsonObject.getDouble("heightScale");
            if (scale > 0 && scale < 1) {
                compress(realPath, folderFile, scale, false, callback);
            } else {
                reject(callback, "scale必须大于0小于1.0");
            }
        } else {
            // Luban works asynchronously and answers through the listener below, outside the
            // serial executor used by the other branches.
            Luban.with(mUniSDKInstance.getContext())
                    .load(realPath)
                    .ignoreBy(100) // 单位 KB，小于该值的图片不压缩
                    .setTargetDir(folderFile.getAbsolutePath()) // 设置输出目录
                    .filter(new CompressionPredicate() {
                        @Override
                        public boolean apply(String path) {
                            // 返回 false 就不压
                            return !TextUtils.isEmpty(path) && !path.toLowerCase().endsWith(".gif");
                        }
                    })
                    .setCompressListener(new OnCompressListener() {

                        @Override
                        public void onStart() {
                            // 开始压缩
                        }

                        @Override
                        public void onSuccess(final File file) {
                            resolve(callback, new JSONObject() {{
                                // A source that Luban hands back as it is keeps the path it came with.
                                put("path", folderFile.equals(file.getParentFile()) ? folderPath + file.getName() : src);
                                put("size", FileHelper.getFileSize(file));
                            }}, false);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Luban failures reach JS as code -1 with the throwable's message.
                            reject(callback, e.getMessage());
                        }
                    }).launch();
        }
    }

    /**
     * Decodes at the sample size from computeSize, rotates JPEGs upright, encodes JPEG at fixed
     * quality 60 into memory, then writes the bytes to a timestamp-named file in folder, all on
     * the serial executor.
     */
    private void compress(final String filePath, final File folder, final double scale, final boolean isWScale, final UniJSCallback callback) {
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final File tagImg = new File(folder, System.currentTimeMillis() + ".jpg");
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = computeSize(filePath, scale, isWScale);
                    Bitmap bitmap = decodeBitmap(filePath, options);
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    if (ImgChecker.SINGLE.isJPG(createInputStream(filePath))) {
                        bitmap = rotatingImage(bitmap, ImgChecker.SINGLE.getOrientation(createInputStream(filePath)));
                    }
                    // Quality is fixed at 60 here; the JSON quality key is only read by
                    // nativeCompressImage.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);
                    // The bitmap is recycled once its bytes are in the memory stream, before the
                    // file write.
                    bitmap.recycle();
                    FileOutputStream fileOutputStream = new FileOutputStream(tagImg);
                    // finally closes the file stream even when the write throws; the exception
                    // still reaches the catch below.
                    try {
                        fileOutputStream.write(outputStream.toByteArray());
                        fileOutputStream.flush();
                    } finally {
                        fileOutputStream.close();
                    }
                    outputStream.close();
                    resolve(callback, new JSONObject() {{
                        put("path", folderPath + tagImg.getName());
                        put("size", FileHelper.getFileSize(tagImg));
                    }}, false);
                } catch (Exception e) {
                    // An undecodable file leaves the bitmap null, so the failure is a runtime one.
                    reject(callback, e.getMessage());
                }
            }
        });
    }

    /**
     * Chooses inSampleSize from the image bounds alone. Width or height cancels out, so the raw
     * value is round(1/scale): 0.5 gives 2, 0.3 gives round(3.33) = 3, raised to 4, 0.15 gives
     * round(6.67) = 7, raised to 8, and 0.9 gives 1, raised to 2. A zero dimension gives 0/0 =
     * NaN, which Math.round turns into 0, ending as 2; values above 8 pass through unchanged.
     */
    private int computeSize(String filePath, double scale, boolean isWScale) throws IOException {
        int size;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded, filling outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        decodeBitmap(filePath, options);
        int width = options.outWidth;
        int height = options.outHeight;
        if (isWScale) {
            size = (int) Math.round(width * 1.0 / (width * scale));
        } else {
            size = (int) Math.round(height * 1.0 / (height * scale));
        }

        if (size <= 0) {
            size = 1;
        }

        // Raising 1 to 2 means every accepted scale at least halves the decoded dimensions.
        if (size == 1) {
            size = 2;
        }

        // The decoder rounds a sample size that is not a power of two down to one, so 3 is raised
        // to 4 and 5 to 7 are raised to 8 to round up instead; larger values are left for the
        // decoder to round down.
        if (size > 2 && size < 4) {
            size = 4;
        }

        if (size > 4 && size < 8) {
            size = 8;
        }

        return size;
    }

    /**
     * Each call opens a new stream, so every check and decode reads the file from its start.
     */
    private InputStream createInputStream(String filePath) {
        return FileUtil.getFileInputStream(mUniSDKInstance.getContext(), filePath);
    }

    /**
     * Decodes the file with the given options from a stream of its own, which it closes.
     */
    private Bitmap decodeBitmap(String filePath, BitmapFactory.Options options) throws IOException {
        InputStream inputStream = createInputStream(filePath);
        // With inJustDecodeBounds set this returns null and only fills the bounds in options.
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        inputStream.close();
        return bitmap;
    }

    /**
     * Returns a new bitmap rotated by angle degrees; createBitmap sizes the result to the rotated
     * bounds, so 90 or 270 swaps width and height, and filter true smooths the resampling.
     */
    private Bitmap rotatingImage(Bitmap bitmap, int angle) {
        //旋转图片 动作
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // 创建新的图片
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * isLast true ends the callback, and false keeps it alive so the same JS callback can be
     * invoked again.
     */
    private void resolve(UniJSCallback callback, final JSONObject extra, boolean isLast) {
        // A null callback makes this do nothing.
        if (callback != null) {
            // Success always carries code 0 and msg "success"; data is added only when extra is
            // non-null.
            JSONObject result = new JSONObject() {{
                put("code", 0);
                put("msg", "success");
                if (extra != null) {
                    put("data", extra);
                }
            }};
            if (isLast) {
                callback.invoke(result);
            } else {
                callback.invokeAndKeepAlive(result);
            }
        }
    }

    /**
     * Failures use code -1 and end the callback with invoke, unlike resolve, which is called here
     * with keep-alive.
     */
    private void reject(UniJSCallback callback, String msg) {
        reject(callback, -1, msg);
    }

    private void reject(UniJSCallback callback, final int code, final String msg) {
        if (callback != null) {
            callback.invoke(new JSONObject() {{
                put("code", code);
                put("msg", msg);
            }});
        }
    }
}
