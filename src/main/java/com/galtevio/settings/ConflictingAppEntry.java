/*
 * Base for list rows that inflate a fixed layout when given no view and otherwise return the
 * supplied view unchanged, leaving subclasses to bind data onto it.
 */
package com.galtevio.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public abstract class ConflictingAppEntry {
	
	private final int layoutResourceId;

	protected ConflictingAppEntry(int layoutResourceId) {
		this.layoutResourceId = layoutResourceId;
	}
	
	public View getView(Context context, View convertView) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layoutResourceId, null);
		}
		return convertView;
	}
}
