package com.enrique.stackblur;

import android.graphics.Bitmap;

/**
 * Stand-in for the StackBlur library's StackBlurManager, which no registry serves: a plain box
 * blur (each pixel becomes the mean of the square of the given radius around it, edges
 * repeated), run across the rows and then down the columns. The input is left as it is.
 */
public class StackBlurManager {

    public static Bitmap process(Bitmap image, int radius) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        if (radius > 0) {
            pixels = blur(pixels, width, height, radius, 1, width);
            pixels = blur(pixels, height, width, radius, width, 1);
        }
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    /**
     * Blurs lines of the given length; step is the distance between neighbours on a line and
     * lineStep the distance between the starts of two lines.
     */
    private static int[] blur(int[] in, int length, int lines, int radius, int step, int lineStep) {
        int[] out = new int[in.length];
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int[] sums = new int[4];
            for (int i = -radius; i <= radius; i++) {
                add(sums, in[start + clamp(i, length) * step], 1);
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = (sums[0] / window) << 24 | (sums[1] / window) << 16
                        | (sums[2] / window) << 8 | sums[3] / window;
                add(sums, in[start + clamp(i - radius, length) * step], -1);
                add(sums, in[start + clamp(i + radius + 1, length) * step], 1);
            }
        }
        return out;
    }

    private static int clamp(int i, int length) {
        return Math.max(0, Math.min(length - 1, i));
    }

    private static void add(int[] sums, int color, int sign) {
        for (int channel = 0; channel < 4; channel++) {
            sums[channel] += sign * ((color >>> (24 - 8 * channel)) & 0xFF);
        }
    }
}
