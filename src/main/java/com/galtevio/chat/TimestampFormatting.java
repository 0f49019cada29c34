/*
 * Chooses a DateFormat for a message time by comparing it with the local start of today and of
 * yesterday, both fixed when the object is built. Times from today get a short time, and times
 * from yesterday get a localized "yesterday" string that wraps that time. Older times get a medium
 * date. Because the bounds never move, an instance kept past midnight still uses the earlier day's
 * boundaries.
 */
package com.galtevio.chat;

import android.content.Context;

import com.galtevio.R;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimestampFormatting {

    public final long today;
    public final long yesterday;

    private final DateFormat todayFormatter;
    private final DateFormat yesterdayFormatter;
    private final DateFormat olderFormatter;

    public TimestampFormatting(Context context) {
        todayFormatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        olderFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

        Calendar todayCalendar = Calendar.getInstance();
        setToBeginningOfDay(todayCalendar);
        today = todayCalendar.getTimeInMillis();

        Calendar yesterdayCalendar = Calendar.getInstance();
        // The day is subtracted by calendar field before truncating, so the result is yesterday's
        // local midnight rather than a fixed 24 hours back.
        yesterdayCalendar.add(Calendar.DATE, -1);
        setToBeginningOfDay(yesterdayCalendar);
        yesterday = yesterdayCalendar.getTimeInMillis();

        yesterdayFormatter = new YesterdayDateFormat(context, todayFormatter);
    }

    /**
     * Example: built at 15:00 on day D, today is D 00:00 and yesterday is D-1 00:00. A time of D-1
     * 22:30 fails the first test and passes the second, so it gets yesterdayFormatter. Times after
     * now also fall under today.
     */
    public DateFormat getFormatter(long timestamp) {
        return timestamp >= today ? todayFormatter :
                timestamp >= yesterday ? yesterdayFormatter :
                        olderFormatter;
    }
    /**
     * Clearing hour, minute, second and millisecond moves the calendar to local midnight of the
     * same day.
     */
    private void setToBeginningOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Format-only DateFormat that writes the string resource filled with the short time into the
     * buffer, ignoring the field position; parse always throws.
     */
    private static class YesterdayDateFormat extends DateFormat {
        private static final long serialVersionUID = 1L;

        private final DateFormat timeFormatter;
        private final Context appContext;

        public YesterdayDateFormat(Context appContext, DateFormat timeFormatter) {
            this.timeFormatter = timeFormatter;
            this.appContext = appContext;
        }

        @Override
        public StringBuffer format(Date date, StringBuffer buffer, FieldPosition field) {
            buffer.append(appContext.getString(R.string.yesterday_at_time, timeFormatter.format(date)));
            return buffer;
        }

        @Override
        public Date parse(String string, ParsePosition position) {
            throw new UnsupportedOperationException("This formatter does not support parsing");
        }

    }
}
