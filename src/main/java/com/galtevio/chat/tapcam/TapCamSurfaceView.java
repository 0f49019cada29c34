package com.galtevio.chat.tapcam;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

/**
 * A subclass of {@link SurfaceView} that configures its {@link SurfaceHolder} with
 * {@link SurfaceHolder#SURFACE_TYPE_PUSH_BUFFERS} and measures itself to the size given
 * by its layout params.
 */
public class TapCamSurfaceView extends SurfaceView {

    /**
     * Push-buffer surfaces are what camera preview needs on older Android releases. Newer releases
     * set the type automatically and ignore this call.
     */
    static void setSurfaceHolderType(SurfaceHolder holder) {
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public TapCamSurfaceView(Context context) {
        super(context);
    }

    public TapCamSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TapCamSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public SurfaceHolder getHolder() {
        final SurfaceHolder holder = super.getHolder();
        // The type is reapplied on every getHolder() call, so callers never see an unconfigured
        // holder.
        setSurfaceHolderType(holder);
        return holder;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final ViewGroup.LayoutParams lp = getLayoutParams();
        // Override the desired size to be whatever the layout has specified.
        int w = View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.AT_MOST);
        int h = View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.AT_MOST);
        super.onMeasure(w, h);
    }

}
