/*
 * Plain separator row using only base inflation; isYou is false, so it takes the other-side
 * padding.
 */
package com.galtevio.chat.entries;

import com.galtevio.R;

public class ChatEntrySeparator extends ChatEntry {

    public ChatEntrySeparator() {
        super(false, R.layout.chat_entry_separator);
    }

}
