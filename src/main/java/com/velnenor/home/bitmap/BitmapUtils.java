package com.velnenor.home.bitmap;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.Adler32;

/**
 * Utils for handling bitmaps.
 */
public class BitmapUtils {

    /**
     * Get an Adler-32 checksum for the bitmap.
     *
     * @param bitmap
     *            the bitmap to checksum
     * @return the checksum
     */
    public static long computeBitmapChecksum(Bitmap bitmap) {
        ByteBuffer buff = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buff);
        Adler32 crc = new Adler32();
        crc.update(buff.array());
        return crc.getValue();
    }

    /**
     * Converts from a bitmap to a byte array using PNG-compression (if possible).
     *
     * @param bitmap the bitmap to convert, may be {@code null}.
     * @return the byte array, or {@code null} if something failed.
     */
    public static byte[] convertBitmapToByteArray(Bitmap bitmap) {
        byte[] result = null;
        if (bitmap != null) {
            int expectedSize = bitmap.getWidth() * bitmap.getHeight();
            try (ByteArrayOutputStream blob = new ByteArrayOutputStream(expectedSize)) {
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, blob)) {
                    blob.flush();
                    result = blob.toByteArray();
                }
            } catch (IOException e) {
                // ignore exception and leave result to be null
            }
        }
        return result;
    }
}
