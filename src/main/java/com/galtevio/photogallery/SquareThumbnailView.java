package com.galtevio.photogallery;

import android.content.Context;
import android.widget.ImageView;

/**
 * A gallery grid cell: as tall as it is wide, with the thumbnail scaled to fill it and centre
 * cropped.
 */
public class SquareThumbnailView extends ImageView {

    public SquareThumbnailView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The grid gives the width (its column); the height follows it.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
