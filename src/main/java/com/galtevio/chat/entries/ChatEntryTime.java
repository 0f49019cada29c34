/*
 * Shows a chat entry's timestamp lower-cased in the default locale, with only its first letter
 * upper-cased when the default locale is US, coloured for its author.
 */
package com.galtevio.chat.entries;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.galtevio.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class ChatEntryTime extends ChatEntry {

	private final DateFormat formatter;
	private final long timestamp;

	public ChatEntryTime(long timestamp, DateFormat formatter, boolean isYou) {
		super(isYou, R.layout.chat_entry_time);

		this.timestamp = timestamp;
		this.formatter = formatter;
	}
	
	@Override
	public View getView(Context context, View view) {
		Locale defaultLocale = Locale.getDefault();
		// Example: formatted text "MONDAY" becomes "monday" here and "Monday" under the US locale.
		String formattedTimestamp = formatter.format(new Date(timestamp)).toLowerCase(defaultLocale);
		
		// uppercase first character if it's in the US
		if(Locale.US.equals(defaultLocale)) {
			// This assumes the formatted text is not empty, because substring(0, 1) throws on an
			// empty string.
			formattedTimestamp = formattedTimestamp.substring(0, 1).toUpperCase(Locale.US) + formattedTimestamp.substring(1);
		}
		
		TextView tv = (TextView) super.getView(context, view);
		tv.setText(formattedTimestamp);
		tv.setTextColor(getAuthorTextColor(context));
		
		return tv;
	}

}
