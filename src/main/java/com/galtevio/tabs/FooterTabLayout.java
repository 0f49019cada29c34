/*
 * Inflates the footer into a vertical column and passes a tap on any of its three buttons to a
 * single Listener. The owner must call setListener before the footer can be tapped. TabsFragment
 * passes the host activity, so that activity handles opening the column, settings and help.
 */
package com.galtevio.tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.galtevio.R;

/**
 * The foot of the tab list: opens or closes the tab column, and opens settings and help.
 */
public class FooterTabLayout extends LinearLayout {
    /**
     * Has no null check: setListener must run before any button is tapped.
     */
    private Listener listener;

    public FooterTabLayout(Context context) {
        super(context);
        setup();
    }

    public FooterTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public FooterTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    /**
     * All three constructors call this, so the view is built the same way from code or from XML.
     */
    private void setup() {
        setOrientation(VERTICAL);
        inflate(getContext(), R.layout.tab_footer, this);

        // One click listener serves all three buttons and tells them apart by view id.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.tab_open) {
                    listener.onOpenClick();
                } else if (v.getId() == R.id.tab_settings) {
                    listener.onSettingsClick();
                } else {
                    // Any id other than open or settings counts as help; only tab_help is wired
                    // besides those two.
                    listener.onHelpClick();
                }
            }
        };
        findViewById(R.id.tab_open).setOnClickListener(clickListener);
        findViewById(R.id.tab_settings).setOnClickListener(clickListener);
        findViewById(R.id.tab_help).setOnClickListener(clickListener);
    }

    /**
     * Protected, so only classes in this package, such as TabsFragment, or subclasses can set it.
     */
    protected void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        /**
         * Called when the user taps the button that opens or closes the tab column
         */
        void onOpenClick();

        void onSettingsClick();

        void onHelpClick();
    }
}
