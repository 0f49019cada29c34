/*
 * Shared binding for message rows. Base padding is zeroed and the content view is indented by a
 * side-dependent margin instead. A failed message shows an error icon that opens failure options.
 * Any other message asks the Listener for a sending indicator. The row also forwards taps,
 * registers its timestamp view with the Listener, writes a lowercase short time, and shows the
 * read icon only when marked most recently read.
 */
package com.galtevio.chat.entries;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galtevio.R;
import com.galtevio.mmssms.Message;
import com.galtevio.mmssms.SMSMessage;
import com.galtevio.ott.DbMessage;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class ChatEntryMessage extends ChatEntry {

    /**
     * One static formatter is shared by every entry, with the locale captured when the class
     * loads; DateFormat is not synchronized, so it is only used from the thread that binds views.
     */
    private static final DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

    private final Message message;
    private final boolean allowRetry;
    private boolean isMostRecentlyRead;

    protected final Listener listener;

    public interface Listener {
        void onEntryMessageTap();
        void tryToAddSendingView(DbMessage dbm, ViewGroup parent);
        void registerTimestampView(TimestampView tv);
    }

    public ChatEntryMessage(boolean isYou, Message message, boolean allowRetry, int layoutResourceId, Listener listener) {
        super(isYou, layoutResourceId);

        this.message = message;
        this.allowRetry = allowRetry;
        this.listener = listener;
    }

    @Override
    public View getView(final Context context, View convertView) {
        final View view = super.getView(context, convertView);

        // The content view is found by a tag string from resources, so every message layout must
        // tag one view with it.
        View contentView = view.findViewWithTag(context.getString(R.string.content_view));
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
        lp.setMargins(getLeftMargin(context), lp.topMargin, lp.rightMargin, lp.bottomMargin);
        contentView.setLayoutParams(lp);

        View errorIcon = view.findViewById(R.id.error_icon);

        if (message != null && message.failed) {
            // A failed message is no longer sending, so any indicator left from an earlier binding
            // of this view is removed; the root must be a ViewGroup.
            View sendingView = view.findViewById(R.id.sending);
            if (sendingView != null) {
                ((ViewGroup)view).removeView(sendingView);
            }

            errorIcon.setVisibility(View.VISIBLE);
            errorIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFailureOptions(context, view);
                }
            });
        } else {
            // The key pairs whether the message is SMS with its id; a null message passes null,
            // which makes the helper add a placeholder.
            listener.tryToAddSendingView(message != null ? new DbMessage(message instanceof SMSMessage, message.id) : null, (ViewGroup)view);

            errorIcon.setVisibility(View.GONE);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEntryMessageTap();
            }
        });

        TimestampView tv = (TimestampView) view.findViewById(R.id.message_timestamp);
        listener.registerTimestampView(tv);

        if (message != null) {
            // Example: a formatted "3:45 PM" is shown as "3:45 pm".
            String formattedTimestamp =  formatter.format(new Date(message.time)).toLowerCase(Locale.getDefault());
            tv.setText(formattedTimestamp);
            tv.setTextColor(getAuthorTextColor(context));
        } else {
            tv.setText(null);
        }

        View readIcon = view.findViewById(R.id.read_icon);
        // isMostRecentlyRead is only ever set to true, so a marked entry keeps its read icon on
        // every rebind.
        readIcon.setVisibility(isMostRecentlyRead ? View.VISIBLE : View.GONE);

        return view;
    }

    public Message getMessage() {
        return message;
    }

    public void markAsMostRecentlyRead() {
        this.isMostRecentlyRead = true;
    }

    @Override
    protected int getLeftPadding(Context context) {
        // The side indent comes from the content view's margin instead, so padding stays zero to
        // avoid indenting twice.
        return 0;
    }

    protected int getLeftMargin(Context context) {
        int paddingResId = isYou ? R.dimen.chat_entry_padding_you : R.dimen.chat_entry_padding_other;

        return context.getResources().getDimensionPixelSize(paddingResId);
    }

    protected void showFailureOptions(final Context context, View rootView) {
        // Delegates to the message with this entry's allowRetry flag, which subclasses set through
        // the constructor.
        message.showFailureOptions(context, allowRetry);
    }

}
