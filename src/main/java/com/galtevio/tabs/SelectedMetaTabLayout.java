/*
 * Overlay that highlights the active pseudo tab: new chat uses id -1 and camera uses -2. refresh
 * reads the active thread id from MainActivity and hides the overlay for any other id. Otherwise
 * it aligns its top margin with the active tab and copies that tab's icon. setNewChatTab and
 * setCameraTab must be called before refresh runs with one of those ids.
 */
package com.galtevio.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galtevio.MainActivity;
import com.galtevio.R;
import com.galtevio.utils.ThemeUtils;
import com.galtevio.utils.ViewTreeObserverUtils;

public class SelectedMetaTabLayout extends FrameLayout {
    private ViewGroup newChatTab;
    private ViewGroup cameraTab;

	private ImageView icon;

    public SelectedMetaTabLayout(Context context) {
        super(context);
        setup();
    }

    public SelectedMetaTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public SelectedMetaTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        inflate(getContext(), R.layout.tab_selected_meta, this);

        icon = (ImageView) findViewById(R.id.tab_icon);

        setBackgroundResource(ThemeUtils.getResourceId(getContext(),
                R.attr.drawable_active_tab));
        // Cleared after setting the background, because a background drawable can impose its own
        // padding.
        setPadding(0, 0, 0, 0);
    }

    public void setNewChatTab(ViewGroup newChatTab) {
        this.newChatTab = newChatTab;
    }

    public void setCameraTab(ViewGroup cameraTab) {
        this.cameraTab = cameraTab;
    }

    public void refresh() {
        long activeThreadId = MainActivity.getActiveThreadId();
        // Only shown for the new chat (-1) and camera (-2) pseudo threads
        boolean isVisible = (activeThreadId == -2L ||
                activeThreadId == -1L);

        if (!isVisible) {
            setVisibility(View.GONE);
            return;
        }

        setVisibility(View.VISIBLE);

        // An id of -1 selects the new chat tab; the only other id that reaches this point, -2,
        // selects the camera tab.
        ViewGroup activeTab = (activeThreadId == -1L ? newChatTab : cameraTab);

        alignWith(activeTab);

		// Shows the same drawable as the active tab's own image view.
		icon.setImageDrawable(
				((ImageView) activeTab.findViewById(R.id.imageView)).getDrawable());

    }

    private void alignWith(final View view) {
        // A height of 0 means the tab has not been laid out yet, so alignment waits for the next
        // global layout and retries.
        if (view.getHeight() == 0) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The retry runs before this listener is removed; if the height is still 0, a
                    // fresh listener is added first.
                    alignWith(view);
                    ViewTreeObserverUtils.removeOnGlobalLayoutListener(view.getViewTreeObserver(), this);
                }
            });
        } else {
            // Top margin
            int relativeTop = TabUtils.relativeTop(view, this);
            // Wing size plus one dip
            int wingToCenterVertical = (int) (
                    getResources().getDimensionPixelSize(R.dimen.tabs_wing_size_top) +
                            TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP,
                                    1, getResources().getDisplayMetrics()));

            // topMargin = relativeTop - (wing size + 1dp), truncated to int. For example,
            // relativeTop 120px, a 10px wing and density 2 (1dp = 2px) give 120 - 12 = 108. The
            // parent must supply MarginLayoutParams for the cast to succeed.
            ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams) getLayoutParams();
            layoutParams.topMargin = (relativeTop - wingToCenterVertical);
            // Reassigning the params makes the new margin take effect in the next layout.
            setLayoutParams(layoutParams);
        }
    }
}
