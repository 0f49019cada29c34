/*
 * onCreateView wires the fixed tabs and the footer to the host activity and sets an adapter that
 * reads the entries list directly. Between onStart and onStop a content observer on the
 * conversations URI calls refresh. Each refresh cancels any load still running and starts a new
 * LoadTabsTask, whose result replaces the entries on the main thread. Deleting a conversation and
 * reporting an empty one remove entries at once, without waiting for the next load.
 */
package com.galtevio.tabs;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.galtevio.R;
import com.galtevio.android.provider.Telephony;
import com.galtevio.mmssms.ConversationHelper;
import com.galtevio.utils.CancelableAsyncTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The tab list of the main screen: the new chat and camera tabs, one ChatTabEntry row per
 * conversation from ConversationHelper, newest first, and the footer. The conversations reload in
 * the background whenever the message store changes. The host activity implements Listener and
 * the listeners of the tabs.
 */
public class TabsFragment extends Fragment {

    /**
     * Changed only on the main thread, in onPostExecute and removeTab, each time followed by
     * notifyDataSetChanged.
     */
    private final List<ChatTabEntry> entries = new ArrayList<ChatTabEntry>();

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the thread id as the row id.
            return entries.get(position).getThreadId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each entry builds its own row or rebinds the recycled convertView.
            return entries.get(position).getView(convertView);
        }
    };

    /**
     * Its handler is on the main looper, so onChange, and with it refresh, runs on the main
     * thread.
     */
    private final ContentObserver conversationsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            refresh();
        }
    };

    private NewChatTabLayout newChatTab;
    private SelectedMetaTabLayout selectedMetaTab;
    private LoadTabsTask loadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tabs, container, false);
        FragmentActivity activity = getActivity();

        newChatTab = (NewChatTabLayout) view.findViewById(R.id.tab_new_chat);
        // These casts throw ClassCastException unless the host activity implements every listener
        // interface.
        newChatTab.setListener((NewChatTabLayout.Listener) activity);
        CameraTabLayout cameraTab = (CameraTabLayout) view.findViewById(R.id.tab_camera);
        cameraTab.setListener((CameraTabLayout.Listener) activity);
        ((FooterTabLayout) view.findViewById(R.id.tab_footer)).setListener((FooterTabLayout.Listener) activity);

        selectedMetaTab = (SelectedMetaTabLayout) view.findViewById(R.id.tab_selected_meta);
        selectedMetaTab.setNewChatTab(newChatTab);
        selectedMetaTab.setCameraTab(cameraTab);

        final Listener listener = (Listener) activity;
        ListView list = (ListView) view.findViewById(R.id.tab_list);
        list.setAdapter(adapter);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Reports a scroll only when the user starts dragging, not when a fling continues
                // or the list comes to rest.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    listener.onTabsScroll();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // notifyForDescendants is true, so a change to any single conversation's URI also triggers
        // refresh.
        getActivity().getContentResolver().registerContentObserver(
                Telephony.MmsSms.CONTENT_CONVERSATIONS_URI, true, conversationsObserver);
        // Loads right away, because changes made while the fragment was stopped were not observed.
        refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().getContentResolver().unregisterContentObserver(conversationsObserver);
        // A load still running is cancelled and dropped, so the next onStart starts from a new
        // task.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Marks the active tab at once, then reloads the conversations.
     */
    public void refresh() {
        // The active thread can change without the store changing, so the rows rebind from the
        // current entries before the new list arrives.
        adapter.notifyDataSetChanged();
        selectedMetaTab.refresh();

        // Only the newest load matters: the earlier task is cancelled, and through CancelCheck
        // ConversationHelper can stop its query.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        // The application context is passed so the background task holds no reference to the
        // activity.
        loadTask = new LoadTabsTask(getActivity().getApplicationContext());
        loadTask.executeInParallel();
    }

    /**
     * Deletes the conversation, then opens another tab in its place.
     */
    public void deleteChatTab(long threadId) {
        // The entry is removed at once instead of waiting for the observer's reload.
        getActivity().getContentResolver().delete(
                ContentUris.withAppendedId(Telephony.MmsSms.CONTENT_CONVERSATIONS_URI, threadId), null, null);
        removeTab(threadId);
        // The deleted thread is already gone from entries; passing it here also keeps it from
        // being chosen.
        selectDefaultTab(threadId);
    }

    /**
     * A conversation without addresses has no tab.
     */
    public void onTabEmpty(long threadId) {
        removeTab(threadId);
    }

    /**
     * Opens the newest conversation other than threadId, or a new chat when there is none.
     */
    public void selectDefaultTab(long threadId) {
        // entries are newest first, so the first entry with another id is the most recent
        // remaining conversation.
        for (ChatTabEntry entry : entries) {
            if (entry.getThreadId() != threadId) {
                entry.selectTab();
                return;
            }
        }
        newChatTab.selectTab();
    }

    private void removeTab(long threadId) {
        // The iterator removes every entry with the id, including duplicates, while the loop runs.
        for (Iterator<ChatTabEntry> i = entries.iterator(); i.hasNext(); ) {
            if (i.next().getThreadId() == threadId) {
                i.remove();
            }
        }
        adapter.notifyDataSetChanged();
    }

    private class LoadTabsTask extends CancelableAsyncTask<Void, Void, List<ChatTab>>
            implements ConversationHelper.CancelCheck {
        private final Context context;

        LoadTabsTask(Context context) {
            this.context = context;
        }

        @Override
        public boolean isCancelled() {
            // Satisfies CancelCheck with the task's own cancelled state, so ConversationHelper can
            // check it during the query.
            return super.isCancelled();
        }

        @Override
        protected List<ChatTab> doInBackground(Void... params) {
            List<ChatTab> tabs = ConversationHelper.getConversations(context, this);
            if (tabs != null) {
                // Looked up here, off the main thread, so that the rows bind at once.
                for (ChatTab tab : tabs) {
                    tab.getAddresses();
                }
            }
            return tabs;
        }

        @Override
        protected void onPostExecute(List<ChatTab> tabs) {
            // The loaded list is handed to ConversationHelper's cache before the rows are rebuilt
            // from it.
            ConversationHelper.setCache(tabs);
            // Every reload replaces the list with a new ChatTabEntry for each tab, so the rows
            // rebind from fresh entries.
            entries.clear();
            for (ChatTab tab : tabs) {
                entries.add(new ChatTabEntry(getActivity(), tab));
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Implemented by tabs that can be opened in code as well as by a tap, such as NewChatTabLayout
     * and each chat entry.
     */
    public interface SelectableTab {
        void selectTab();
    }

    public interface Listener {
        /**
         * Called when the user starts scrolling the tab list
         */
        void onTabsScroll();
    }
}
