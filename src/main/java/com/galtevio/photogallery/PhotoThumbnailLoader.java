/*
 * AsyncDataProvider loader that maps an image id to its thumbnail bitmap through GalleryUtils and
 * the stored content resolver. load runs synchronously on whichever thread the provider uses.
 */
package com.galtevio.photogallery;

import android.content.ContentResolver;
import android.graphics.Bitmap;

import com.galtevio.utils.AsyncDataProvider;
import com.galtevio.utils.GalleryUtils;

public class PhotoThumbnailLoader implements AsyncDataProvider.Loader<Integer, Bitmap> {
    private final ContentResolver contentResolver;

    public PhotoThumbnailLoader(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    @Override
    public Bitmap load(Integer input) {
        return GalleryUtils.getThumbnail(contentResolver, input);
    }
}
