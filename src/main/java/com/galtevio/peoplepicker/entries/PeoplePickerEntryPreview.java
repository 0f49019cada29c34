package com.galtevio.peoplepicker.entries;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.galtevio.R;
import com.galtevio.peoplepicker.PeoplePickerPreviewLayout;

public class PeoplePickerEntryPreview extends PeoplePickerEntry {
    /**
     * An interface allowing the owner of a bitmap to retrieve the
     * reference of it when needed.
     */
    public static interface BitmapHandler {
        /**
         * The handler's bitmap to display.
         *
         * @return The handler's bitmap
         */
        public Bitmap getBitmap();
    }

    /**
     * Holds the handler, not the bitmap, so the owner keeps control of the bitmap.
     */
    private final BitmapHandler handler;

    public PeoplePickerEntryPreview(final Context context, final BitmapHandler handler) {
        super(context, R.layout.people_picker_entry_preview);

        this.handler = handler;
    }

    @Override
    public View getView(final View convertView) {
        final PeoplePickerPreviewLayout view = (PeoplePickerPreviewLayout)super.getView(convertView);

        // The bitmap is fetched on every call, so a recycled view shows what the handler holds
        // when the view is bound.
        view.setBitmap(this.handler.getBitmap());

        return view;
    }
}
