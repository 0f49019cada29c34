package com.galtevio.chat.tapcam;

import android.graphics.PointF;

/**
 * What processing and previewing a recorded tap need to know about the recording: its aspect
 * ratio (width over height, as recorded), where the viewfinder's centred square sat in the preview
 * (as fractions of the preview size), and how many degrees the recording must be turned.
 */
public class TapMetadata {

    public final float aspectRatio;
    public final PointF previewPosition;
    public final int degreesToRotateBy;

    public TapMetadata(float aspectRatio, PointF previewPosition, int degreesToRotateBy) {
        this.aspectRatio = aspectRatio;
        this.previewPosition = previewPosition;
        this.degreesToRotateBy = degreesToRotateBy;
    }

    /**
     * A quarter turn swaps width and height, so a landscape sensor recorded a portrait picture.
     */
    public boolean recordedInPortrait() {
        return degreesToRotateBy % 180 == 90;
    }
}
