/*
 * Plain help entry that shows a title and summary with the response layout.
 */
package com.galtevio.help;

import com.galtevio.R;

public class HelpEntryResponse extends HelpEntry {
    protected HelpEntryResponse(int id, String title, String summary, boolean expanded) {
        super(id, title, summary, expanded, R.layout.help_entry_response);
    }
}
