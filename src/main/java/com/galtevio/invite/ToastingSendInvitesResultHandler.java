package com.galtevio.invite;

import android.content.Context;
import android.widget.Toast;

import com.galtevio.R;

/**
 * Tells the user the outcome of sending invites with a toast: how many went out, that none could
 * be sent, or that sending failed. Subclasses call super to keep the toast.
 */
public class ToastingSendInvitesResultHandler implements Invite.SendInvitesResultHandler {

    private final Context context;

    public ToastingSendInvitesResultHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onSuccess(int numInvitesSent) {
        Toast.makeText(context, context.getResources().getQuantityString(R.plurals.invite_sent_toast,
                numInvitesSent, numInvitesSent), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onNoneSent() {
        Toast.makeText(context, R.string.invite_none_sent_toast, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFailure() {
        Toast.makeText(context, R.string.invite_failed_toast, Toast.LENGTH_LONG).show();
    }
}
