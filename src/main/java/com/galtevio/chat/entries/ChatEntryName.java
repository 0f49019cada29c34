/*
 * Row that shows an author name in the side's text color; the layout root must be a TextView.
 */
package com.galtevio.chat.entries;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.galtevio.R;

public class ChatEntryName extends ChatEntry {

    private final String name;

    public ChatEntryName(String name, boolean isYou) {
        super(isYou, R.layout.chat_entry_name);
        this.name = name;
    }

    @Override
    public View getView(Context context, View convertView) {
        TextView tv = (TextView) super.getView(context, convertView);
        tv.setText(name);
        tv.setTextColor(getAuthorTextColor(context));

        return tv;
    }
}
