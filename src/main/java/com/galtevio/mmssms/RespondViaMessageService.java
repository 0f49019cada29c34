/*
 * Handles a respond-via-message request whose data URI lists comma-separated recipients in its
 * scheme-specific part and whose EXTRA_TEXT holds the text. An mms-prefixed scheme hands the text
 * and all recipients to MMSSendService, but only when APN data exists. An sms-prefixed scheme
 * sends a plain SMS to the first recipient only. The service stops itself after every command,
 * whether or not anything was sent.
 */
package com.galtevio.mmssms;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.galtevio.BaseFragmentActivity;
import com.galtevio.contacts.Address;
import com.galtevio.invite.Invite;
import com.galtevio.settings.Settings;
import com.galtevio.utils.UnboundService;

import java.util.ArrayList;
import java.util.List;

public class RespondViaMessageService extends UnboundService {

    static final String MMS = "mms";
    static final String SMS = "sms";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BaseFragmentActivity.startFlurryAgent(this);

        Uri uri = intent.getData();
        // For example, "sms:123,456" gives the recipients "123" and "456".
        String[] toNumbers = uri.getSchemeSpecificPart().split(",");
        String messageText = intent.getStringExtra(Intent.EXTRA_TEXT);

        if (toNumbers.length > 0 && !TextUtils.isEmpty(messageText)) {
            String scheme = uri.getScheme();
            // startsWith also matches schemes such as "mmsto" and "smsto". An mms request with no
            // APN data falls through and sends nothing.
            if (scheme.startsWith(MMS) && ApnHelper.getApnData() != null) {
                startService(MMSSendService.getSendText(this, messageText, toNumbers));
                FlurryAgent.logEvent("RespondService MMS");
            } else if (scheme.startsWith(SMS)) {
                if (Settings.ott.getValue(this)) {
                    List<Address> address = new ArrayList<Address>();
                    address.add(new Address(toNumbers[0]));
                    Invite.getDiskStatus(this, address);
                }
                // Only the first number receives the SMS. Extra recipients show up only in the
                // analytics event below.
                Messaging.sendText(this, messageText, toNumbers[0], false);
                if (toNumbers.length > 1) {
                    FlurryAgent.logEvent("RespondService SMS multiple numbers");
                }
            }
        }

        return stopService();
    }

    /**
     * Ends analytics and stops the service. START_NOT_STICKY keeps the system from restarting it
     * with a null intent.
     */
    private int stopService() {
        BaseFragmentActivity.stopFlurryAgent(this);

        stopSelf();

        return START_NOT_STICKY;
    }

}
