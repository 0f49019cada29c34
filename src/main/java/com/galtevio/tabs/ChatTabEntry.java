/*
 * Adapts a ChatTab to a tab row and forwards user actions to the hosting activity. The activity
 * passed in must implement Listener; otherwise the cast in the constructor throws
 * ClassCastException. Every callback carries only the thread id.
 */
package com.galtevio.tabs;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;

public class ChatTabEntry implements TabsFragment.SelectableTab {

    private final ChatTab tab;
    private final Context context;
    private Listener listener;

    public ChatTabEntry(FragmentActivity context, ChatTab tab) {
        this.context = context;
        // The activity doubles as the listener for clicks, deletes and empty tabs.
        listener = (Listener) context;
        this.tab = tab;
    }

    public long getThreadId() {
        return tab.getThreadId();
    }

    public ChatTab getTab() {
        return tab;
    }

    public View getView(View view) {
        // A passed view must be a ChatTabLayout or null. Null creates a fresh layout, and either
        // way the layout is filled from this entry.
        ChatTabLayout tabLayout = (ChatTabLayout) view;
        if (tabLayout == null) {
            tabLayout = new ChatTabLayout(context);
        }
        tabLayout.loadChatTabContents(this);
        return tabLayout;
    }

    @Override
    public void selectTab() {
        // Passes false for forceKeepPosition on a normal tab tap.
        listener.onChatClick(tab.getThreadId(), false);
    }

    public void deleteChat() {
        listener.onChatDelete(tab.getThreadId());
    }

    /**
     * Package-private, so only code in this package can report the tab as empty.
     */
    void markTabEmpty() {
        listener.onTabEmpty(tab.getThreadId());
    }

    public interface Listener {
        void onChatClick(long threadId, boolean forceKeepPosition);

        void onTabEmpty(long threadId);

        void onChatDelete(long threadId);
    }
}
