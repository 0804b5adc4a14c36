/*
 * Both entry points share writeJpeg, which decodes the source and scales it down in proportion
 * when its longer side exceeds max. It then writes a JPEG at quality 90 to the given stream. One
 * entry point writes to a file, the other returns Base64 text without line breaks.
 */
package com.syravia.xshare.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Shrinks photos to JPEGs whose longer side is at most a given size; smaller ones keep their size.
 */
public class ImageUtil {

    public static void resizeImageTo(String src, String dst, int max) throws IOException {
        OutputStream out = new FileOutputStream(dst);
        try {
            writeJpeg(src, max, out);
        } finally {
            // The destination file is opened before decoding starts, so it exists even when the
            // call throws.
            out.close();
        }
    }

    public static String resizeImageToBase64(String path, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeJpeg(path, max, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static void writeJpeg(String path, int max, OutputStream out) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new IOException("cannot decode " + path);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int longer = Math.max(width, height);
        if (longer > max) {
            // Both sides scale by max/longer with integer division and keep at least 1 px; for
            // example, 4000 by 3000 with max 1280 becomes 1280 by 960.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, width * max / longer), Math.max(1, height * max / longer), true);
        }
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
            throw new IOException("cannot write JPEG of " + path);
        }
    }
}
