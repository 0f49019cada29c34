/*
 * Frame view for the camera tab that inflates its layout, applies a themed solid background and
 * turns taps into a Listener callback through selectTab. setListener must be called before the
 * first tap or any other selectTab call, because selectTab uses the listener directly.
 */
package com.galtevio.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.galtevio.R;
import com.galtevio.utils.ThemeUtils;

public class CameraTabLayout extends FrameLayout implements TabsFragment.SelectableTab {
    private Listener listener;

    public CameraTabLayout(Context context) {
        super(context);
        setup();
    }

    public CameraTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public CameraTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    /**
     * Every constructor funnels through here, so inflation and the click handler are set up the
     * same way however the view is created.
     */
    private void setup() {
        inflate(getContext(), R.layout.tab_camera, this);

        // The background drawable is resolved from a theme attribute, so it follows the active
        // theme.
        setBackgroundResource(ThemeUtils.getResourceId(getContext(),
                R.attr.drawable_bg_tab_solid_top));

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab();
            }
        });
    }

    /**
     * Protected, so only this package or a subclass can attach the listener.
     */
    protected void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void selectTab() {
        listener.onCameraTabClick();
    }

    public interface Listener {
        /**
         * Called when the user taps the camera tab
         */
        void onCameraTabClick();
    }
}
