/*
 * Decides for a sequence of message times which ones get a timestamp, using state carried between
 * calls. Recent messages are stamped after a quiet gap or once an hour. Older messages are stamped
 * at most once per calendar day.
 */
package com.galtevio.chat;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;

public class ChatEntriesTimestampLogic {

  /**
   * Fifteen minutes in milliseconds.
   */
  public static final int MESSAGE_GAP = 1000 * 60 * 15;
  /**
   * One hour in milliseconds.
   */
  private static final int TIMESTAMP_GAP = 1000 * 60 * 60;

  private long lastMessageTime = 0L;
  private long lastTimestampTime = 0L;

  /**
   * Starts at epoch 0, so the first older message is always stamped.
   */
  private Calendar dayAfterLastTimestamp = Calendar.getInstance();

  public final TimestampFormatting timestampFormatting;

  public ChatEntriesTimestampLogic(Context context) {
    dayAfterLastTimestamp.setTimeInMillis(0);
    timestampFormatting = new TimestampFormatting(context);
  }

  public DateFormat getFormatter(long timeInMillis) {
    return timestampFormatting.getFormatter(timeInMillis);
  }

  private void setToBeginningOfDay(Calendar date) {
    date.set(Calendar.HOUR_OF_DAY, 0);
    date.set(Calendar.MINUTE, 0);
    date.set(Calendar.SECOND, 0);
    date.set(Calendar.MILLISECOND, 0);
  }

  /**
   * Determines whether or not to add a timestamp for the time in question.
   * Recent messages get one after a gap; older ones at most one per day.
   *
   * @param time the timestamp in question
   */
  public boolean shouldAddTimestamp(long time) {
    boolean shouldAddTimestamp = false;

    // Example: last message 10:00, last timestamp 9:30, time 10:20; 10:20 is at least 10:15, so it
    // is stamped and becomes lastTimestampTime.
    if (time >= timestampFormatting.yesterday) {
      shouldAddTimestamp = time >= lastMessageTime + MESSAGE_GAP
              || time >= lastTimestampTime + TIMESTAMP_GAP;
      if (shouldAddTimestamp) {
        lastTimestampTime = time;
      }
    } else if (time >= dayAfterLastTimestamp.getTimeInMillis()) {
      shouldAddTimestamp = true;
      dayAfterLastTimestamp.setTimeInMillis(time);
      dayAfterLastTimestamp.add(Calendar.DATE, +1);
      setToBeginningOfDay(dayAfterLastTimestamp);
    }
    return shouldAddTimestamp;
  }

  /**
   * Only this setter changes lastMessageTime; shouldAddTimestamp reads it but never updates it.
   */
  public void setLastMessageTime(long lastMessageTime) {
    this.lastMessageTime = lastMessageTime;
  }

}
