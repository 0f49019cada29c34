package com.galtevio.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The caption typed over a photo preview (see CaptionView and the caption_view layout).
 */
public class PreviewEditText extends EditText {

    public PreviewEditText(Context context) {
        super(context);
    }

    public PreviewEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreviewEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
