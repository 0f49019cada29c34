package com.galtevio.tabs;

import android.view.View;

public class TabUtils {

    /**
     * The top of view in the parent of other, which is the top margin that lines other up with
     * view. view must lie inside that parent.
     */
    public static int relativeTop(View view, View other) {
        int top = 0;
        for (View v = view; v != other.getParent(); v = (View) v.getParent()) {
            top += v.getTop();
        }
        return top;
    }
}
