package com.galtevio.mmssms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.galtevio.R;
import com.galtevio.contacts.Address;
import com.galtevio.contacts.Addresses;

/**
 * One stored message, SMS or MMS. The type is the provider's box: SMS "type" and MMS "msg_box"
 * share the values of MMSSMSUtils.MESSAGE_TYPE_*. SMS and MMS ids are separate spaces, so equality
 * takes the kind of message as well as the id.
 */
public abstract class Message {

    public final long id;
    public final long threadId;
    public final long time;
    public final boolean read;
    public final boolean failed;

    protected final int type;

    protected Message(long id, int type, boolean read, long time, long threadId) {
        this.id = id;
        this.type = type;
        this.read = read;
        this.time = time;
        this.threadId = threadId;
        this.failed = type == MMSSMSUtils.MESSAGE_TYPE_FAILED;
    }

    /**
     * Null for one's own message.
     */
    public abstract Address getSenderAddress();

    public abstract Addresses getAddresses();

    public abstract String getBody();

    public abstract void resend(Context context);

    public abstract void delete(Context context);

    public abstract String getDetailsPreview(Context context);

    public boolean isPartiallyLoaded() {
        return false;
    }

    public boolean hasImageAttachment() {
        return false;
    }

    public boolean isTap() {
        return false;
    }

    public boolean isMediaSms() {
        return false;
    }

    public String getTransactionId() {
        return null;
    }

    /**
     * True for every message of one's own, whatever box it is in: only received messages are in
     * the inbox.
     */
    public boolean isSent() {
        return type != MMSSMSUtils.MESSAGE_TYPE_INBOX;
    }

    /**
     * The choice for a failed message: send it again (when allowed) or delete it.
     */
    public void showFailureOptions(final Context context, final boolean allowRetry) {
        String delete = context.getString(R.string.message_failed_delete);
        String[] options = allowRetry
                ? new String[] { context.getString(R.string.message_failed_resend), delete }
                : new String[] { delete };
        new AlertDialog.Builder(context)
                .setTitle(R.string.message_failed_title)
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (allowRetry && which == 0) {
                            resend(context);
                        } else {
                            delete(context);
                        }
                    }
                })
                .show();
    }

    @Override
    public int hashCode() {
        return 31 * getClass().hashCode() + (int) (id ^ (id >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return id == ((Message) obj).id;
    }
}
