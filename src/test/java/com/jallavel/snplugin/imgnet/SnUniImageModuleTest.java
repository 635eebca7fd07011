/*
 * Tests the image module's two compress calls end to end. Each test writes a seeded noise image of
 * known size, format and EXIF orientation into the app's files folder. It calls the module by
 * reflection with a JSON request and a Replies callback, then decodes the file the reply names to
 * check its pixel size. Turning, scaling, the quality fallback, files left as they are and
 * rejected requests are all checked this way.
 */
package com.jallavel.snplugin.imgnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics makes Bitmap encode and decode real pixels, so the decoded sizes and file
 * lengths checked below are real.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnUniImageModuleTest {
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();

    /**
     * A new module per call keeps calls apart. getMethod needs a public (JSONObject,
     * UniJSCallback) method, and await(1) fails the test if no reply comes within 10 s.
     */
    private Replies call(String method, String json) throws Exception {
        SnUniImageModule module = new SnUniImageModule();
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        Replies replies = new Replies();
        SnUniImageModule.class.getMethod(method, JSONObject.class, io.dcloud.feature.uniapp.bridge.UniJSCallback.class)
                .invoke(module, JSONObject.parseObject(json), replies);
        return replies.await(1);
    }

    /** Writes a noisy image of that size; an orientation other than 0 is stored as its EXIF tag. */
    private String image(String name, int width, int height, Bitmap.CompressFormat format, int orientation) throws IOException {
        int[] pixels = new int[width * height];
        // A fixed seed makes each run write the same pixels, so file sizes compared between calls
        // depend only on the module's settings.
        Random random = new Random(7);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
        }
        File file = new File(files, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(format, 100, out);
        }
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return file.getPath();
    }

    /** The reply's file, checked against its size, decoded as "width x height". */
    private String output(JSONObject data) {
        String path = data.getString("path");
        assertTrue(path, path.startsWith("_doc/compressImages/") && path.endsWith(".jpg"));
        // The reply's "_doc/" path maps into the files folder, as the SDK instance rewrites it,
        // and the size in the reply must match the file's length.
        File file = new File(files, path.substring("_doc/".length()));
        assertEquals(file.length(), data.getLongValue("size"));
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void nativeCompressImageWritesAQuarterSizeUprightJpeg() throws Exception {
        String src = image("turned.jpg", 400, 200, Bitmap.CompressFormat.JPEG, ExifInterface.ORIENTATION_ROTATE_90);
        // 400x200 turned by 90 degrees is upright 200x400, and a quarter of each side gives
        // 50x100.
        assertEquals("50x100", output(call("nativeCompressImage", "{src:'" + src + "', quality:80}").data()));
    }

    @Test
    public void compressImageByScaleWritesAnUprightJpeg() throws Exception {
        String src = image("turned.jpg", 400, 200, Bitmap.CompressFormat.JPEG, ExifInterface.ORIENTATION_ROTATE_90);
        // widthScale 0.5 gives 200x100, and turning that upright gives 100x200.
        assertEquals("100x200", output(call("compressImage", "{src:'" + src + "', widthScale:0.5}").data()));
    }

    @Test
    public void compressImageWithoutScaleLetsLubanBringTheLongerSideTo1280() throws Exception {
        String src = image("large.jpg", 1600, 1200, Bitmap.CompressFormat.JPEG, 0);
        // The longer side, 1600, is over 1280, so Luban samples by 2; 1600/2 = 800 is within the
        // limit, giving 800x600.
        assertEquals("800x600", output(call("compressImage", "{src:'" + src + "'}").data()));
    }

    @Test
    public void lubanHandsBackSmallSourcesAndGifsAsTheyAre() throws Exception {
        String small = image("small.jpg", 40, 30, Bitmap.CompressFormat.JPEG, 0);
        JSONObject data = call("compressImage", "{src:'" + small + "'}").data();
        // The reply names the source itself, not a new file under compressImages, so output()
        // would reject it.
        assertEquals(small, data.getString("path"));
        assertEquals(new File(small).length(), data.getLongValue("size"));

        // The content is a large JPEG, so only the .gif name keeps the file from being compressed.
        String gif = image("large.gif", 1600, 1200, Bitmap.CompressFormat.JPEG, 0);
        data = call("compressImage", "{src:'" + gif + "'}").data();
        assertEquals(gif, data.getString("path"));
        assertEquals(new File(gif).length(), data.getLongValue("size"));
    }

    @Test
    public void scaleSnapsTheSampleSizeUpTo2Or4Or8() throws Exception {
        String src = image("wide.jpg", 800, 400, Bitmap.CompressFormat.JPEG, 0);
        // From 800x400: 1/0.9, about 1.1, rounds up to a sample size of 2 (400x200); 1/0.3, about
        // 3.3, rounds to 4 (200x100); and 1/0.15, about 6.7, rounds to 8 (100x50).
        assertEquals("400x200", output(call("compressImage", "{src:'" + src + "', widthScale:0.9}").data()));
        assertEquals("200x100", output(call("compressImage", "{src:'" + src + "', widthScale:0.3}").data()));
        assertEquals("100x50", output(call("compressImage", "{src:'" + src + "', heightScale:0.15}").data()));
        // widthScale wins over heightScale
        assertEquals("400x200", output(call("compressImage", "{src:'" + src + "', widthScale:0.5, heightScale:0.15}").data()));
    }

    @Test
    public void onlyJpegsAreTurnedByTheirOrientation() throws Exception {
        String src = image("turned.png", 400, 200, Bitmap.CompressFormat.PNG, ExifInterface.ORIENTATION_ROTATE_90);
        // The tag is really there, so the unturned sizes below come from the format check. A
        // quarter of 400x200 gives 100x50 and half gives 200x100, with width and height not
        // swapped.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(src).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertEquals("100x50", output(call("nativeCompressImage", "{src:'" + src + "'}").data()));
        assertEquals("200x100", output(call("compressImage", "{src:'" + src + "', heightScale:0.5}").data()));
    }

    @Test
    public void qualityFallsBackTo60() throws Exception {
        String src = image("wide.jpg", 800, 400, Bitmap.CompressFormat.JPEG, 0);
        long at60 = call("nativeCompressImage", "{src:'" + src + "', quality:60}").data().getLongValue("size");
        // A missing quality and a quality of 0 both give the same size as 60, and 90 gives a
        // bigger file.
        assertEquals(at60, call("nativeCompressImage", "{src:'" + src + "'}").data().getLongValue("size"));
        assertEquals(at60, call("nativeCompressImage", "{src:'" + src + "', quality:0}").data().getLongValue("size"));
        assertTrue(call("nativeCompressImage", "{src:'" + src + "', quality:90}").data().getLongValue("size") > at60);
    }

    @Test
    public void badRequestsAreRejected() throws Exception {
        String src = image("wide.jpg", 80, 40, Bitmap.CompressFormat.JPEG, 0);
        String[][] cases = {
                {"nativeCompressImage", "{src:''}", "图片路径错误"},
                {"nativeCompressImage", "{src:'_doc/none.jpg'}", "图片不存在"},
                {"compressImage", "{}", "图片路径错误"},
                {"compressImage", "{src:'" + files + "/none.jpg'}", "图片不存在"},
                {"compressImage", "{src:'" + src + "', widthScale:1.5}", "scale必须大于0小于1.0"},
                {"compressImage", "{src:'" + src + "', heightScale:0}", "scale必须大于0小于1.0"},
        };
        for (String[] c : cases) {
            Replies replies = call(c[0], c[1]);
            // Each rejection is exactly one ended reply with code -1 and no kept-alive one.
            assertTrue(c[1], replies.alive.isEmpty() && replies.ended.size() == 1);
            assertEquals(c[1], -1, replies.ended.get(0).getIntValue("code"));
            assertEquals(c[1], c[2], replies.ended.get(0).getString("msg"));
        }
        File broken = new File(files, "broken.jpg");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not an image".getBytes());
        }
        // A file that exists but won't decode also ends with code -1 on the scale path; its
        // message isn't checked.
        assertEquals(-1, call("compressImage", "{src:'" + broken + "', widthScale:0.5}").ended.get(0).getIntValue("code"));
    }
}
