/*
 * Header row that only supplies its layout resource to the base class.
 */
package com.galtevio.settings;

import com.galtevio.R;

public class ConflictingAppEntryInstructions extends ConflictingAppEntry {
	
	protected ConflictingAppEntryInstructions() {
		super(R.layout.conflicting_app_entry_instructions);
	}
}
