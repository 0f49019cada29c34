/*
 * ImageView used for the sending indicator in SendingView; its detach callback does nothing and
 * does not call the ImageView implementation.
 */
package com.galtevio.chat.entries;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SendingImageView extends ImageView {

    public SendingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onDetachedFromWindow() {
        // Intentionally skips the default detach handling
    }

}
