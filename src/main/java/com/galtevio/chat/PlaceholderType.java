package com.galtevio.chat;

/**
 * The kind of entry a chat shows for a message sent from the composer until its stored copy
 * arrives.
 */
public enum PlaceholderType {
    TEXT,
    IMAGE
}
