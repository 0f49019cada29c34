/*
 * Reads gallery images through the MediaStore. It lists image IDs newest first, builds content
 * URIs for them and loads small thumbnails, turned upright using the EXIF orientation of the full
 * image. A failed EXIF read is logged and treated as no rotation.
 */
package com.galtevio.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Helper functions for reading images from the gallery */  
public class GalleryUtils {
    private static final String[] GALLERY_PROJECTION = new String[] {
        MediaStore.Images.ImageColumns._ID
    };

    private static final String GALLERY_SORT = MediaStore.Images.ImageColumns._ID + " DESC";
    /**
     * Sentinel passed by the one-argument overload so that no LIMIT clause is added.
     */
    private static final int NO_LIMIT = -1;

    public static Bitmap getThumbnail(ContentResolver contentResolver, long itemId) {
        Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, itemId,
                MediaStore.Images.Thumbnails.MINI_KIND, null);
        
        if (bitmap != null) {
            // Looks up the rotation only when a thumbnail exists; zero means the thumbnail is
            // already upright.
            int rotation = getTargeRotationFromExif(itemId);
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(rotation);
                Bitmap retBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // createBitmap can return the source itself, so the source is recycled only when a
                // new bitmap was made.
                if (retBitmap != bitmap) {
                    bitmap.recycle();
                }
                bitmap = retBitmap;
            }
        }

        return bitmap;
    }

    public static Uri getUri(long itemId) {
        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(itemId));
    }

    public static List<Integer> getGalleryImageIds(ContentResolver contentResolver) {
        return getGalleryImageIds(contentResolver, NO_LIMIT);
    }

    public static List<Integer> getGalleryImageIds(ContentResolver contentResolver, int limit) {
        List<Integer> result = new ArrayList<Integer>();

        String sort;
        if (limit == NO_LIMIT) {
            sort = GALLERY_SORT;
        } else {
            // The limit is appended to the sort clause; for example, a limit of 10 gives "_id DESC
            // LIMIT 10".
            sort = GALLERY_SORT + " LIMIT " + limit;
        }

        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, GALLERY_PROJECTION, null, 
                null, sort);
        // A null cursor yields an empty list.
        if (cursor != null) {
            try {
                while(cursor.moveToNext()) {
                    // Column 0 is the ID, the only column in the projection.
                    result.add(cursor.getInt(0));
                }
            } finally {
                cursor.close();
            }
        }
        
        return result;
    }

    private static int getTargeRotationFromExif(long itemId) {
        int rotation;

        try {
            rotation = ImageUtils.getTargeRotationFromExif(ImageUtils.getRealPathFromURI(getUri(itemId)));
        } catch (IOException e) {
            CrashlyticsWrapper.logException(e);
            rotation = 0;
        }

        return rotation;
    }
}
