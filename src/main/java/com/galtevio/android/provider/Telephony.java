package com.galtevio.android.provider;

import android.net.Uri;

/**
 * The app's own copy of the telephony provider contract: the content URIs of the SMS and MMS
 * stores and of their combined conversations.
 */
public final class Telephony {

    public static final class Sms {
        public static final Uri CONTENT_URI = Uri.parse("content://sms");

        public static final class Conversations {
            public static final Uri CONTENT_URI = Uri.parse("content://sms/conversations");
        }
    }

    public static final class Mms {
        public static final Uri CONTENT_URI = Uri.parse("content://mms");

        public static final class Sent {
            public static final Uri CONTENT_URI = Uri.parse("content://mms/sent");
        }
    }

    public static final class MmsSms {
        public static final Uri CONTENT_URI = Uri.parse("content://mms-sms/");

        public static final Uri CONTENT_CONVERSATIONS_URI = Uri.parse("content://mms-sms/conversations");
    }

    /**
     * The threads are the combined conversations: each row is one thread.
     */
    public static final class Threads {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(MmsSms.CONTENT_URI, "conversations");
    }
}
