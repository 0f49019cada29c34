/*
 * Base for one row of a people-picker list: it holds a context and a layout id, and getView reuses
 * a passed-in view or inflates that layout, which subclasses then fill.
 */
package com.galtevio.peoplepicker.entries;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public abstract class PeoplePickerEntry {
    private int layoutResourceId;

    protected Context context;


    public PeoplePickerEntry(Context context, int layoutResourceId) {
        this.context = context;
        this.layoutResourceId = layoutResourceId;
    }

    public View getView(View convertView) {
        View view = convertView;
        // A null convertView means no recycled row exists, so the layout is inflated fresh.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(layoutResourceId, null);
        }
        return view;
    }
}
