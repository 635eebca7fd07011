// Stand-in for Luban-turbo's image compressor (not served by a registry we reach):
// the image type and EXIF rotation, read with Android's own ExifInterface.
package top.zibin.luban;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public enum ImgChecker {
    SINGLE;

    /** Whether the stream starts as a JPEG does (FF D8 FF); it is read and closed. */
    public boolean isJPG(InputStream is) {
        if (is == null) {
            return false;
        }
        try (InputStream in = is) {
            byte[] head = new byte[3];
            return in.read(head) == 3 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xD8 && (head[2] & 0xFF) == 0xFF;
        } catch (IOException e) {
            return false;
        }
    }

    /** The clockwise rotation in degrees that the EXIF orientation asks for; 0 when there is none. */
    public int getOrientation(InputStream is) {
        if (is == null) {
            return 0;
        }
        try (InputStream in = is) {
            switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
