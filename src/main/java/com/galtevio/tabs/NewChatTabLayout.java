/*
 * Inflates the new chat tab and routes both a tap and a call to selectTab to the same Listener
 * callback. Through the SelectableTab interface, TabsFragment can therefore open a new chat in
 * code, as it does when no other conversation is left.
 */
package com.galtevio.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.galtevio.R;
import com.galtevio.utils.ThemeUtils;

/**
 * The tab that starts a new chat, at the top of the tab list.
 */
public class NewChatTabLayout extends FrameLayout implements TabsFragment.SelectableTab {
    /**
     * Must be set before the first tap or selectTab call; neither checks it for null.
     */
    private Listener listener;

    public NewChatTabLayout(Context context) {
        super(context);
        setup();
    }

    public NewChatTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public NewChatTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        inflate(getContext(), R.layout.tab_new_chat, this);

        // The drawable comes from a theme attribute, so it follows the current theme.
        setBackgroundResource(ThemeUtils.getResourceId(getContext(),
                R.attr.drawable_bg_tab_solid_top));

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab();
            }
        });
    }

    protected void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * TabsFragment.selectDefaultTab calls this when no conversation other than the excluded one
     * remains.
     */
    @Override
    public void selectTab() {
        listener.onNewChatClick();
    }

    public interface Listener {
        /**
         * Called when the user taps the new chat tab
         */
        void onNewChatClick();
    }
}
