package com.galtevio.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.MapView;

/**
 * Used by GalleryActivity.  This wrapper lets a listener accept the initial touch which starts
 * a map interaction without having the MapView respond to it.
 */
public class GalleryMapView extends MapView {

    public GalleryMapView(Context context) {
        super(context);
    }

    public GalleryMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private OnStartInteractionListener listener;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is offered to the listener. Returning true intercepts it, so the
        // MapView receives none of that gesture. Without a listener this behaves like MapView.
        return ev.getAction() == MotionEvent.ACTION_DOWN && listener != null
                ? listener.onStartInteraction()
                : super.onInterceptTouchEvent(ev);
    }

    public void setOnStartInteractionListener(OnStartInteractionListener listener) {
        this.listener = listener;
    }

    public interface OnStartInteractionListener {
        /**
         * @return true if the Listener has handled this interaction.  In which case,
         * the MapView should not react and pass along this "first touch event".
         */
        boolean onStartInteraction();
    }

}
