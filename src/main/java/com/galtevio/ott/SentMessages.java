/*
 * Persists, in two private preference files, which local row each server-acknowledged outgoing
 * message became. A write picks the file by whether the message is SMS. A lookup checks the SMS
 * file before the MMS one. A clear removes the key from both files, so callers need not know the
 * type.
 */
package com.galtevio.ott;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps track of server message IDs of text and media messages, mapped to local database IDs,
 * recipients, and SMS vs MMS.
 */
public class SentMessages {
  private static final String PREF_OTT_SMSES = "ott_sent_smses";
  private static final String PREF_OTT_MMSES = "ott_sent_mmses";

  private static SentMessages instance;

  /**
   * The first Context passed opens both files, and later contexts are ignored.
   */
  public static synchronized SentMessages getInstance(Context c) {
    if (instance == null) {
      instance = new SentMessages(c);
    }

    return instance;
  }

  private final SharedPreferences smses;
  private final SharedPreferences mmses;

  private SentMessages(Context c) {
    smses = c.getSharedPreferences(PREF_OTT_SMSES, Context.MODE_PRIVATE);
    mmses = c.getSharedPreferences(PREF_OTT_MMSES, Context.MODE_PRIVATE);
  }

  public DbMessage getDbMessage(String serverMessageId, String phoneNumber) {
    String key = makeKey(serverMessageId, phoneNumber);

    if (smses.contains(key)) {
      // The default of 0 is never returned here, because contains was checked first.
      return new DbMessage(true, smses.getLong(key, 0));
    } else if (mmses.contains(key)) {
      return new DbMessage(false, mmses.getLong(key, 0));
    }

    return null;
  }

  public void recordMessage(String serverMessageId, String phoneNumber, DbMessage dbm) {
    SharedPreferences.Editor edit = (dbm.isSms ? smses : mmses).edit();
    edit.putLong(makeKey(serverMessageId, phoneNumber), dbm.id);
    edit.apply();
  }

  public void clearMessage(String serverMessageId, String phoneNumber) {
    String key = makeKey(serverMessageId, phoneNumber);
    clear(key, smses);
    clear(key, mmses);
  }

  private void clear(String key, SharedPreferences prefs) {
    SharedPreferences.Editor edit = prefs.edit();
    edit.remove(key);
    edit.apply();
  }

  private String makeKey(String serverMessageId, String phoneNumber) {
    // The key joins the server id and the recipient, so one server id sent to several numbers gets
    // separate entries: id 42 sent to +15550001 becomes "42_+15550001".
    return serverMessageId + "_" + phoneNumber;
  }
}
