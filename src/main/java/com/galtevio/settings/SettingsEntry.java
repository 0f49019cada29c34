/*
 * Holds one settings row: its setting, fixed title, changeable summary and click handler. It binds
 * title and summary into a settings_entry layout with the checkbox hidden, and passes list clicks
 * to its handler with itself as the argument.
 */
package com.galtevio.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galtevio.R;

class SettingsEntry {

	private final Setting setting;
	private final String title;

	private String summary;
	private final ClickHandler clickHandler;

	/**
	 * setting may be null for rows that only launch something.
	 */
	SettingsEntry(final Setting setting, final String title, final String summary,
			final ClickHandler clickHandler) {
		this.setting = setting;
		this.title = title;
		this.summary = summary;
		this.clickHandler = clickHandler;
	}

	/**
	 * Reuses convertView when given. The checkbox is hidden here so a view recycled from a
	 * checkable row does not keep showing it.
	 */
	View getView(final Context context, final View convertView) {
		final View view;
		if (convertView == null) {
			view = LayoutInflater.from(context).inflate(R.layout.settings_entry,
					null);
		} else {
			view = convertView;
		}

		((TextView) view.findViewById(R.id.title)).setText(title);
		((TextView) view.findViewById(R.id.summary)).setText(summary);
		view.findViewById(R.id.checkbox).setVisibility(View.GONE);

		return view;
	}

	Setting getSetting() {
		return setting;
	}

	interface ClickHandler {
		void onClick(SettingsEntry entry);
	}

	void setSummary(final String str) {
		this.summary = str;
	}

	/**
	 * Needs a non-null clickHandler; every row built in SettingsActivity supplies one.
	 */
	void onClick() {
		clickHandler.onClick(this);
	}
}
