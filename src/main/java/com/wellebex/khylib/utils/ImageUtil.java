package com.wellebex.khylib.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Shrinks a picture and encodes it as Base64 JPEG text.
 */
public class ImageUtil {

    /**
     * Decodes the file scaled down by powers of two until it fits maxHeight x maxWidth (either way
     * round), then compresses it as JPEG at quality (0 to 100). Throws if the file is no image.
     */
    public static String compressToBase64(File file, int maxHeight, int maxWidth, int quality) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int longSide = Math.max(options.outWidth, options.outHeight);
        int shortSide = Math.min(options.outWidth, options.outHeight);
        int sample = 1;
        while (longSide / sample > Math.max(maxHeight, maxWidth) || shortSide / sample > Math.min(maxHeight, maxWidth)) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            throw new IllegalArgumentException("not an image: " + file);
        }
        String base64 = toBase64(bitmap, Bitmap.CompressFormat.JPEG, quality);
        bitmap.recycle();
        return base64;
    }

    /** The bitmap compressed in the given format and quality, as Base64 text without line breaks. */
    public static String toBase64(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, quality, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
