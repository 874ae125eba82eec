/*
 * Makes a blurred, resized bitmap: the source is scaled, copied into a mutable ARGB bitmap, and
 * its pixels go through two box blur passes, rows first and then columns, each writing into the
 * other array. Two one-dimensional passes cost about 2·(2·radius+1) reads per pixel instead of a
 * full square window.
 */
package com.lorderel.app.util;

import android.graphics.Bitmap;

public class ImageUtil {

    /**
     * Returns a blurred copy of the image, resized by scale. Each pixel becomes the average of
     * the pixels within radius of it, horizontally and then vertically. The source is left as it
     * is; null gives null.
     */
    public static Bitmap applyFastBlur(Bitmap source, float scale, int radius) {
        if (source == null) {
            return null;
        }

        // Math.max keeps each side at least 1, since a bitmap needs a positive size: a
        // 3-pixel-wide source at scale 0.1 rounds to 0 and becomes 1.
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        // copy with true gives a mutable ARGB_8888 bitmap, which setPixels below needs.
        Bitmap bitmap = Bitmap.createScaledBitmap(source, width, height, true).copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }

        // pass holds the horizontal result; the vertical pass reads it and writes back into
        // pixels, which then go into the bitmap.
        int[] pixels = new int[width * height];
        int[] pass = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        blur(pixels, pass, width, height, radius, true);
        blur(pass, pixels, width, height, radius, false);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * One box blur pass along the rows (horizontal) or the columns of the image.
     */
    private static void blur(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;

        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // The window is cut at the edges: with radius 2 the first pixel averages positions
                // 0 to 2 (count 3), and an inner pixel averages 5.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int p = in[horizontal ? line * width + k : k * width + line];
                    // The unsigned shift keeps alpha in 0..255, and the other channels are masked
                    // to 8 bits; a sum is at most 255 times the window size.
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    count++;
                }
                // Integer division rounds each channel average down, so values of 10, 11 and 11
                // give 10.
                out[horizontal ? line * width + i : i * width + line] =
                        ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
            }
        }
    }
}
