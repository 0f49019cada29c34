/*
 * A background service that sends an outgoing text through the OTT server and falls back to SMS
 * when that fails. Each start intent carries the text and the recipient. onStartCommand writes the
 * text to the sent SMS store, records it as sending, then posts it with the install's credentials.
 * A good response records the server id; anything else goes to fail, which may resend as SMS or
 * mark the row as errored. inProgress holds texts still waiting for a response, and the service
 * stops itself once the set is empty, which releases the wake lock and foreground notification
 * taken in onCreate.
 */
package com.galtevio.ott;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.galtevio.BaseFragmentActivity;
import com.galtevio.CurrentInstall;
import com.galtevio.DispatchActivity;
import com.galtevio.R;
import com.galtevio.analytics.Event;
import com.galtevio.android.provider.Telephony;
import com.galtevio.invite.Invite;
import com.galtevio.mmssms.MMSSMSUtils;
import com.galtevio.net.HelloAsyncHttpClient;
import com.galtevio.net.HelloJsonHttpResponseHandler;
import com.galtevio.net.UriHelper;
import com.galtevio.ott.readreceipts.ReadReceiptDatabase;
import com.galtevio.utils.CrashlyticsWrapper;
import com.galtevio.utils.ToastUtils;
import com.galtevio.utils.UnboundService;
import com.loopj.android.http.RequestParams;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SendTextService extends UnboundService {
  private static final String EXTRA_TEXT;
  private static final String EXTRA_PHONE_NUMBER;

  private static final String PATH_SEND = "/api/ott_messages";
  private static final String PARAM_INSTALL_ID = "install_id";
  private static final String PARAM_PHONE_NUMBER = "phone_number";
  private static final String PARAM_SECRET = "secret";
  private static final String PARAM_MESSAGE_TEXT = "message_text";
  private static final String PARAM_RECIPIENT_NUMBERS = "recipient_phone_numbers[]";

  static {
    // Extras are namespaced by package, giving "com.galtevio.ott.TEXT" and
    // "com.galtevio.ott.PHONE_NUMBER".
    String prefix = SendTextService.class.getPackage().getName();
    EXTRA_TEXT = prefix + ".TEXT";
    EXTRA_PHONE_NUMBER = prefix + ".PHONE_NUMBER";
  }

  /**
   * Callers start the service with this intent, and onStartCommand reads both extras back.
   */
  public static Intent newIntent(Context context, String text, String recipientPhoneNumber) {
    Intent i = new Intent(context, SendTextService.class);
    i.putExtra(EXTRA_TEXT, text);
    i.putExtra(EXTRA_PHONE_NUMBER, recipientPhoneNumber);
    return  i;
  }

  /**
   * StoredText defines no equals, so membership is by instance: the object added in store is the
   * one the callbacks remove.
   */
  private final Set<StoredText> inProgress = new HashSet<StoredText>();
  private PowerManager.WakeLock wakeLock;

  @Override
  public void onCreate() {
    PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
        SendTextService.class.getSimpleName());
    // Held until onDestroy so the device stays awake while requests are in flight.
    wakeLock.acquire();

    BaseFragmentActivity.startFlurryAgent(getApplicationContext());

    PendingIntent contentIntent = PendingIntent.getActivity(this, new Random().nextInt(),
        DispatchActivity.newIntent(this), 0);
    // Running in the foreground with an indeterminate progress notification, which opens the
    // dispatch screen, makes the system less likely to kill the service during a send.
    startForeground(-6, new NotificationCompat.Builder(getApplicationContext())
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(getString(R.string.media_sms_send_title))
            .setContentText(getString(R.string.media_sms_send_text))
            .setContentIntent(contentIntent)
            .setProgress(0, 0, true)
            .build());
  }

  @Override
  public void onDestroy() {
    stopForeground(true);
    BaseFragmentActivity.stopFlurryAgent(getApplicationContext());
    wakeLock.release();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String text = intent.getStringExtra(EXTRA_TEXT);
    String recipientPhoneNumber = intent.getStringExtra(EXTRA_PHONE_NUMBER);

    store(new UnstoredText(text, recipientPhoneNumber));

    // If the process is killed, the service is not recreated to resume sending.
    return START_NOT_STICKY;
  }

  private void store(UnstoredText unstored) {
    StoredText stored;
    try {
      // Storing first gives the message a local row id. If storing throws, nothing is sent, the
      // user sees an error toast, and the service stops unless other texts are still pending.
      stored = unstored.store(this);
      inProgress.add(stored);
    } catch (Exception e) {
      CrashlyticsWrapper.logException(e);
      ToastUtils.showLongTopToast(this, R.string.error_messaging_send_default);
      stopIfFinished();
      return;
    }

    send(stored);
  }

  private void send(final StoredText stored) {
    RequestParams params = new RequestParams();
    params.put(PARAM_INSTALL_ID, CurrentInstall.getInstallId(this));
    params.put(PARAM_PHONE_NUMBER, CurrentInstall.getVerifiedNumber(this));
    params.put(PARAM_SECRET, CurrentInstall.getSecret(this));
    params.add(PARAM_MESSAGE_TEXT, stored.text);
    params.add(PARAM_RECIPIENT_NUMBERS, stored.recipientPhoneNumber);

    HelloAsyncHttpClient client = new HelloAsyncHttpClient(this);
    client.post(UriHelper.siteUrl(PATH_SEND), params, new HelloJsonHttpResponseHandler() {
      private static final String PROP_ID = "id";

      @Override
      public void onSuccess(int statusCode, JSONObject response) {
        String serverId;
        try {
          // A response without an id is failed without a resend as SMS.
          serverId = response.getString(PROP_ID);
        } catch (JSONException e) {
          fail(stored, false);
          return;
        }

        // The row is identified as an SMS by its id. Clearing it as successful tells listeners
        // through a local broadcast.
        DbMessage dbm = new DbMessage(true, stored.dbId);
        SendingMessages sendingMessages = SendingMessages.getInstance();
        sendingMessages.clearMessage(SendTextService.this, dbm, true);

        SentMessages sentMessages = SentMessages.getInstance(SendTextService.this);
        // Maps the server id and the recipient to this row, so getDbMessage can find the row
        // later.
        sentMessages.recordMessage(serverId, stored.recipientPhoneNumber, dbm);

        if (ReadReceiptDatabase.isEnabled(SendTextService.this)) {
          ReadReceiptDatabase readReceipts =
              ReadReceiptDatabase.getInstance(SendTextService.this);
          readReceipts.addSentMessage(
              SendTextService.this, stored.recipientPhoneNumber, dbm, serverId);
        }

        Event.logEvent("ott text sent");
        // Removing this exact instance and then checking lets the service stop after the last
        // pending text.
        inProgress.remove(stored);
        stopIfFinished();
      }

      @Override
      public void onFailure(Throwable error, String content) {
        // A 403 clears verification and a 460 marks the recipient as not on OTT, both before the
        // fallback.
        RequestUtils.checkAndHandleLostVerification(SendTextService.this, error);
        RequestUtils.checkAndHandleRecipientNotOtt(
            SendTextService.this, error, stored.recipientPhoneNumber);
        fail(stored, true);
      }
    });
  }

  /**
   * Clears the row as unsuccessful. If a resend was asked for, it tries an SMS resend and marks
   * the recipient as temporarily offline. If no resend was asked for, or the resend returned
   * false, it flags the SMS row with a send error. For example, a network error leads to a resend
   * as SMS, while a response with no id goes straight to the error flag.
   */
  private void fail(StoredText stored, boolean resendAsSms) {
    DbMessage dbm = new DbMessage(true, stored.dbId);
    SendingMessages.getInstance().clearMessage(this, dbm, false);

    boolean resent = false;
    if (resendAsSms) {
      resent = dbm.resendAsSms(this);
      Invite.forceTemporarilyOffline(this, stored.recipientPhoneNumber);
    }

    if (!resent) {
      Uri uri = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, stored.dbId);
      MMSSMSUtils.handleSendError(uri, R.string.error_messaging_send_default);
      Event.logEvent("ott text send failed");
    }

    inProgress.remove(stored);
    stopIfFinished();
  }

  /**
   * Called after each text finishes or fails to store, so the service stops once no texts remain.
   */
  private void stopIfFinished() {
    if (inProgress.isEmpty()) {
      stopSelf();
    }
  }
}
