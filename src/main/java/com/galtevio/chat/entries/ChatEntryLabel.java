/*
 * Label row that shows a timestamp, a place name or both, built by
 * ChatUtils.locationAndTimestampLabel. When there is a location, the place name comes from an
 * AsyncDataProvider that may answer at once, later, or report pending, and each case redraws
 * through updateLocationString. With a place name present, the label is clickable, shows a
 * side-themed location icon and reports taps to LocationClickedListener. Without one, the click
 * handler and icon are cleared.
 */
package com.galtevio.chat.entries;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.galtevio.R;
import com.galtevio.chat.ChatUtils;
import com.galtevio.location.RawLocation;
import com.galtevio.mmssms.Message;
import com.galtevio.utils.AsyncDataProvider;
import com.galtevio.utils.ThemeUtils;

import java.text.DateFormat;

public class ChatEntryLabel extends ChatEntry {

    private final boolean showTimestamp;
    private final DateFormat formatter;
    private final AsyncDataProvider<Message, String> asyncLocationStringProvider;
    private final Message message;
    private final RawLocation location;
    private final LocationClickedListener locationClickedListener;

    public ChatEntryLabel(boolean showTimestamp, DateFormat formatter, boolean isYou, AsyncDataProvider<Message, String> asyncLocationStringProvider, Message message, RawLocation location, LocationClickedListener locationClickedListener) {
        super(isYou, R.layout.chat_entry_label);

        this.showTimestamp = showTimestamp;
        this.formatter = formatter;

        this.asyncLocationStringProvider = asyncLocationStringProvider;
        this.message = message;
        this.location = location;
        this.locationClickedListener = locationClickedListener;
    }

    @Override
    public View getView(final Context context, View view) {
        // The root of the label layout must be a TextView for this cast.
        final TextView tv = (TextView) super.getView(context, view);
        tv.setTextColor(getAuthorTextColor(context));

        if (location != null) {

            // The TextView goes to load along with the message, and each callback below redraws
            // that same view.
            asyncLocationStringProvider.load(message, tv, new AsyncDataProvider.Callback<String>() {

                @Override
                public void onSyncResult(String locationLabel) {
                    updateLocationString(tv, locationLabel);
                }

                @Override
                public void onAsyncResult(String locationLabel) {
                    updateLocationString(tv, locationLabel);
                }

                @Override
                public void onPendingResult() {
                    // While the place name is pending, the label shows only the timestamp part, if
                    // any.
                    updateLocationString(tv, null);
                }

            });
        } else {
            updateLocationString(tv, null);
        }

        return tv;
    }

    private void updateLocationString(final TextView tv, final String locationLabel) {
        String label = ChatUtils.locationAndTimestampLabel(
                showTimestamp ? Long.valueOf(message.time) : null,
                formatter,
                locationLabel);

        tv.setText(label);

        Context context = tv.getContext();
        View.OnClickListener onClickListener;
        int drawableResId;

        if (locationLabel != null) {
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    locationClickedListener.onLocationClicked(message, location, locationLabel);
                }
            };

            drawableResId = ThemeUtils.getResourceId(context, isYou ? R.attr.drawable_ic_location_indicator_you : R.attr.drawable_ic_location_indicator_other);
        } else {
            onClickListener = null;
            // A drawable id of 0 means no drawable, which clears an icon left on a recycled view.
            drawableResId = 0;
        }

        tv.setOnClickListener(onClickListener);
        if (onClickListener == null) {
            // A null listener still makes the view clickable, so clickability is switched off
            // explicitly.
            tv.setClickable(false);
        }

        tv.setCompoundDrawablesWithIntrinsicBounds(drawableResId, 0, 0, 0);
    }

    public interface LocationClickedListener {
        void onLocationClicked(Message message, RawLocation rawLocation, String locationLabel);
    }
}
