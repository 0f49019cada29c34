/*
 * Reacts to HTTP errors from OTT requests. Status 403 clears the stored verified number, and
 * status 460 marks the recipient as not using OTT.
 */
package com.galtevio.ott;

import android.content.Context;

import com.galtevio.CurrentInstall;
import com.galtevio.invite.Invite;

import org.apache.http.client.HttpResponseException;

public class RequestUtils {
  private static final int CLIENT_NOT_VERIFIED = 403;
  private static final int RECIPIENT_NOT_OTT = 460;

  public static void checkAndHandleLostVerification(Context context, Throwable error) {
    if (isErrorCode(error, CLIENT_NOT_VERIFIED)) {
      CurrentInstall.clearVerifiedNumber(context);
    }
  }

  static void checkAndHandleRecipientNotOtt(Context context, Throwable error,
      String recipientPhoneNumber) {
    if (isErrorCode(error, RECIPIENT_NOT_OTT)) {
      Invite.forceNotOtt(context, recipientPhoneNumber);
    }
  }

  /**
   * Only an HttpResponseException carries a status code. Any other error, such as a connection
   * failure, never matches.
   */
  private static boolean isErrorCode(Throwable error, int httpStatusCode) {
    return (error instanceof HttpResponseException)
        && ((HttpResponseException) error).getStatusCode() == httpStatusCode;
  }
}
