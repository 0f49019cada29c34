/*
 * Header image row for the shortcut picker whose scale type depends on the screen orientation.
 */
package com.galtevio.shortcut.entries;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ImageView;

import com.galtevio.R;
import com.galtevio.invite.entries.InviteEntry;

public class ShortcutEntryImage extends InviteEntry {
    private ImageView imageView;
    private boolean isLandscape;

    public ShortcutEntryImage(Context context) {
        super(context, R.layout.shortcut_header_image);
        // Orientation is read once here, so an entry built before a rotation keeps the old scale
        // type until a new entry is created.
        isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public View getView(View view) {
        view = super.getView(view);
        imageView = (ImageView) view.findViewById(R.id.image_view);
        // Landscape crops the image to fill the view, while portrait fits the whole image inside
        // it.
        imageView.setScaleType(isLandscape ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        return view;
    }
}
