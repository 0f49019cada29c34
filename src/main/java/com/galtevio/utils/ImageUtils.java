package com.galtevio.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images from URIs with their EXIF orientation applied and scaled down to a wanted size.
 * Static, so it works with the application context given at start ({@link #setContext}).
 * Images are never scaled up.
 */
public class ImageUtils {

    private static Context context;

    public static void setContext(Context c) {
        context = c;
    }

    public static int dpToPx(double dp) {
        return (int) Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The file path behind a file or media store URI, or null when the URI has none.
     */
    public static String getRealPathFromURI(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
        } catch (IllegalArgumentException e) {
            // The provider has no file column.
            return null;
        }
        if (cursor == null) {
            return null;
        }
        try {
            int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            return cursor.moveToFirst() && column >= 0 ? cursor.getString(column) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The clockwise rotation in degrees (0, 90, 180 or 270) that shows the image at the path
     * upright. A null path has none.
     */
    public static int getTargeRotationFromExif(String path) throws IOException {
        if (path == null) {
            return 0;
        }
        int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Decodes the image as it is, or returns null when it cannot be opened or decoded.
     */
    public static Bitmap decodeBitmapFromUri(Uri uri, BitmapFactory.Options options) {
        try {
            return decode(uri, options);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Scaled so that it covers width x height; with crop, its centre is cut to that aspect ratio.
     */
    public static Bitmap getOrientedImageResizedToFill(Uri uri, int width, int height, boolean crop)
            throws IOException {
        int rotation = getRotation(uri);
        int[] size = getOrientedSize(uri, rotation);
        float scale = Math.max((float) width / size[0], (float) height / size[1]);
        Bitmap bitmap = decodeOriented(uri, rotation, size, scale);
        if (!crop) {
            return bitmap;
        }
        int cropWidth = Math.min(bitmap.getWidth(), Math.round((float) bitmap.getHeight() * width / height));
        int cropHeight = Math.min(bitmap.getHeight(), Math.round((float) bitmap.getWidth() * height / width));
        Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - cropWidth) / 2,
                (bitmap.getHeight() - cropHeight) / 2, cropWidth, cropHeight);
        if (cropped != bitmap) {
            bitmap.recycle();
        }
        return cropped;
    }

    /**
     * Scaled so that it fits inside maxWidth x maxHeight.
     */
    public static Bitmap getOrientedImageResizedToFit(Uri uri, int maxWidth, int maxHeight) throws IOException {
        int rotation = getRotation(uri);
        int[] size = getOrientedSize(uri, rotation);
        float scale = Math.min((float) maxWidth / size[0], (float) maxHeight / size[1]);
        return decodeOriented(uri, rotation, size, scale);
    }

    /**
     * Scaled so that it holds at most maxPixels pixels.
     */
    public static Bitmap getOrientedImageResizedToMaxPixels(Uri uri, int maxPixels) throws IOException {
        int rotation = getRotation(uri);
        int[] size = getOrientedSize(uri, rotation);
        float scale = (float) Math.sqrt((double) maxPixels / ((double) size[0] * size[1]));
        return decodeOriented(uri, rotation, size, scale);
    }

    private static int getRotation(Uri uri) throws IOException {
        return getTargeRotationFromExif(getRealPathFromURI(uri));
    }

    /**
     * Width and height of the image once rotated upright.
     */
    private static int[] getOrientedSize(Uri uri, int rotation) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(uri, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Not an image: " + uri);
        }
        return rotation % 180 == 0
                ? new int[] { options.outWidth, options.outHeight }
                : new int[] { options.outHeight, options.outWidth };
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps the wanted scale, then rotates
     * and scales to exactly orientedSize * scale (scale capped at 1).
     */
    private static Bitmap decodeOriented(Uri uri, int rotation, int[] orientedSize, float scale)
            throws IOException {
        scale = Math.min(scale, 1f);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (options.inSampleSize * 2 * scale <= 1f) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded = decode(uri, options);
        if (decoded == null) {
            throw new IOException("Could not decode " + uri);
        }
        int targetWidth = Math.max(1, Math.round(orientedSize[0] * scale));
        int decodedWidth = rotation % 180 == 0 ? decoded.getWidth() : decoded.getHeight();
        float remainingScale = (float) targetWidth / decodedWidth;
        if (rotation == 0 && remainingScale == 1f) {
            return decoded;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        matrix.postScale(remainingScale, remainingScale);
        Bitmap result = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        if (result != decoded) {
            decoded.recycle();
        }
        return result;
    }

    private static Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }
}
