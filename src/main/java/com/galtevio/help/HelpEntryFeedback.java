package com.galtevio.help;

import android.content.Context;
import android.view.View;

import com.galtevio.R;

/**
 * Help entry with the feedback layout, where tapping the summary text starts composing a feedback
 * email.
 */
public class HelpEntryFeedback extends HelpEntry {
    protected HelpEntryFeedback(int id, String title, String summary, boolean expanded) {
        super(id, title, summary, expanded, R.layout.help_entry_feedback);
    }

    @Override
    public View getView(final Context context, View convertView) {
        // The listener is set again on every bind, for new and recycled views alike, and it
        // captures the context passed to this call.
        final View view = super.getView(context, convertView);
        view.findViewById(R.id.summary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserFeedback.sendFeedbackEmail(context);
            }
        });
        return view;
    }
}
