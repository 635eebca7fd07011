// Stand-in for Luban-turbo's image compressor (not served by a registry we reach):
// writes a bitmap as JPEG with Android's own encoder.
package top.zibin.luban.turbo;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

public class TurboCompressor {
    public static boolean compress(Bitmap bitmap, int quality, String outfile) throws IOException {
        try (FileOutputStream out = new FileOutputStream(outfile)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
    }
}
