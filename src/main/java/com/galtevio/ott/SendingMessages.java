/*
 * A process-wide, in-memory set of local messages that are being sent, exposed as a lazily created
 * singleton. recordMessage adds a message when sending begins. clearMessage removes it and
 * announces the outcome through a local broadcast that carries the message and a success flag.
 * Lookups rely on DbMessage equality, because callers build separate instances for the same row.
 * The set starts empty again after the process restarts.
 */
package com.galtevio.ott;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SendingMessages {
  private static final String PREFIX = SendingMessages.class.getPackage().getName();
  public static final String ACTION_CLEARED = PREFIX + ".message_cleared";
  public static final String EXTRA_MESSAGE = PREFIX + ".message";
  public static final String EXTRA_SUCCESSFUL = PREFIX + ".message_successful";

  private static SendingMessages instance;

  public static synchronized SendingMessages getInstance() {
    if (instance == null) {
      instance = new SendingMessages();
    }

    return instance;
  }

  private final Set<DbMessage> sending = Collections.synchronizedSet(new HashSet<DbMessage>());

  public void recordMessage(DbMessage dbm) {
    sending.add(dbm);
  }

  public boolean containsMessage(DbMessage dbm) {
    return sending.contains(dbm);
  }

  public void clearMessage(Context context, DbMessage dbm, boolean successful) {
    sending.remove(dbm);

    Intent bc = new Intent(ACTION_CLEARED);
    bc.putExtra(EXTRA_MESSAGE, dbm);
    bc.putExtra(EXTRA_SUCCESSFUL, successful);
    LocalBroadcastManager.getInstance(context).sendBroadcast(bc);
  }
}
