/*
 * Row for boolean settings: it reuses the base binding, then shows the checkbox and ticks it from
 * the stored value, so its setting must be a SettingBoolean.
 */
package com.galtevio.settings;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.galtevio.R;

class SettingsEntryCheckable extends SettingsEntry {

	SettingsEntryCheckable(final Setting setting, final String title, final String summary,
			final ClickHandler clickHandler) {
		super(setting, title, summary, clickHandler);
	}

	@Override
	View getView(final Context context, final View convertView) {
		// The base binding hides the checkbox first; it is shown again here after its state is
		// set.
		final View view = super.getView(context, convertView);

		final CheckBox checkbox = (CheckBox) view.findViewById(R.id.checkbox);
		checkbox.setChecked(((SettingBoolean) getSetting()).getValue(context));
		checkbox.setVisibility(View.VISIBLE);

		return view;
	}

}
