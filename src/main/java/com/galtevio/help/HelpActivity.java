/*
 * Shows a list of expandable help entries built from a resource array, and keeps track of which
 * entries are open when the activity is recreated. Each item of the outer array names an inner
 * string array: its first string is the title and its second is the summary. The feedback entry is
 * added only when some app can handle the feedback send intent. Row views and clicks are handed to
 * the entry objects, and saved state records the open entries by their resource ids.
 */
package com.galtevio.help;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.galtevio.BaseFragmentActivity;
import com.galtevio.R;
import com.galtevio.utils.MultiTypeBaseAdapter;
import com.galtevio.utils.TransitionUtils;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends BaseFragmentActivity {
    /**
     * Bundle key for the resource ids of the expanded entries.
     */
    public static final String EXPANDED_ENTRIES = "expanded_entries";

    private List<HelpEntry> entries = new ArrayList<HelpEntry>();
    private BaseAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // Stays null on a fresh start, so every entry begins collapsed.
        ArrayList<Integer> expandedEntries = null;
        if (savedInstanceState != null) {
            expandedEntries = savedInstanceState.getIntegerArrayList(EXPANDED_ENTRIES);
        }

        TypedArray entryIds = getResources().obtainTypedArray(R.array.help_entries);
        for (int i = 0; i < entryIds.length(); i++) {
            // The inner array's resource id serves as the entry id, so it is both the value saved
            // in state and the value matched against on restore.
            int id = entryIds.getResourceId(i, 0);
            // Each inner array needs at least two strings, or the index reads below throw.
            String[] entryText = getResources().getStringArray(id);
            String title = entryText[0];
            String summary = entryText[1];
            boolean expanded = expandedEntries == null ? false : expandedEntries.contains(id);

            HelpEntry entry = null;
            // When no handler exists the feedback entry is skipped, so list positions can then
            // differ from positions in the resource array.
            if (id == R.array.help_entry_feedback) {
                if (UserFeedback.canSendUserFeedback(this)) {
                    entry = new HelpEntryFeedback(id, title, summary, expanded);
                }
            } else {
                entry = new HelpEntryResponse(id, title, summary, expanded);
            }

            if (entry != null) {
                entries.add(entry);
            }
        }
        // The TypedArray has to be recycled once its ids have been read.
        entryIds.recycle();

        // Both concrete entry classes are passed in, matching the two kinds of entry built above.
        adapter = new MultiTypeBaseAdapter(HelpEntryResponse.class, HelpEntryFeedback.class) {
            @Override
            public int getCount() {
                return entries.size();
            }

            @Override
            public Object getItem(int position) {
                return entries.get(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                HelpEntry entry = entries.get(position);
                return entry.getView(HelpActivity.this, convertView);
            }
        };
        ListView listView = (ListView) findViewById(R.id.help_list_view);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HelpEntry helpEntry = entries.get(position);
                // The entry flips its own expanded flag and animates the clicked row, so the
                // adapter is not notified.
                helpEntry.onClick(HelpActivity.this, view);
            }
        });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only expanded entries are recorded, and on restore any id that is missing from this list
        // starts collapsed.
        ArrayList<Integer> expandedEntries= new ArrayList<Integer>();
        for (int i = 0; i < entries.size(); i++) {
            HelpEntry entry = entries.get(i);
            if (entry.isExpanded()) {
                expandedEntries.add(entry.getId());
            }
        }

        outState.putIntegerArrayList(EXPANDED_ENTRIES, expandedEntries);
    }

    @Override
    public void finish() {
        super.finish();
        // Runs on every finish, whether it comes from the back view or the default back handling.
        TransitionUtils.setExitTransition(this);
    }
}
