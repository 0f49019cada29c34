package com.galtevio.tabs;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galtevio.MainActivity;
import com.galtevio.R;
import com.galtevio.contacts.Addresses;
import com.galtevio.utils.BitmappableImageView;
import com.galtevio.utils.ThemeUtils;

/**
 * One conversation's row in the tab list: avatar, title and unread count, marked while its thread
 * is the active one. A tap opens the chat and a long press asks to delete it.
 */
public class ChatTabLayout extends FrameLayout {
    private final BitmappableImageView avatar;
    private final TextView title;
    private final TextView unreadCount;

    public ChatTabLayout(Context context) {
        super(context);
        inflate(context, R.layout.tab_chat, this);
        avatar = (BitmappableImageView) findViewById(R.id.avatar);
        title = (TextView) findViewById(R.id.title);
        unreadCount = (TextView) findViewById(R.id.unread_count);
    }

    public void loadChatTabContents(final ChatTabEntry entry) {
        ChatTab tab = entry.getTab();
        Addresses addresses = tab.getAddresses();
        if (addresses == null) {
            // Posted, because the list is still laying out its rows when this runs.
            post(new Runnable() {
                @Override
                public void run() {
                    entry.markTabEmpty();
                }
            });
            return;
        }

        avatar.setBitmappable(addresses);
        title.setText(addresses.getTitle());
        title.setTypeface(null, tab.isMostRecentMessageRead() ? Typeface.NORMAL : Typeface.BOLD);
        unreadCount.setText(String.valueOf(tab.getUnreadCount()));
        unreadCount.setVisibility(tab.getUnreadCount() > 0 ? View.VISIBLE : View.GONE);
        setBackgroundResource(entry.getThreadId() == MainActivity.getActiveThreadId() ?
                ThemeUtils.getResourceId(getContext(), R.attr.drawable_active_tab) : 0);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                entry.selectTab();
            }
        });
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                entry.deleteChat();
                return true;
            }
        });
    }
}
