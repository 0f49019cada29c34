package com.galtevio.chat;

import com.galtevio.mmssms.Message;

import java.util.Comparator;

/**
 * Orders messages by time, oldest first. Messages with the same time compare equal.
 */
public class MessageDateAscendingComparator implements Comparator<Message> {

    @Override
    public int compare(Message lhs, Message rhs) {
        return Long.compare(lhs.time, rhs.time);
    }
}
