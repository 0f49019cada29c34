/*
 * Keeps at most one PendingTap as the current one and tells a single listener when a tap is set or
 * when the current tap completes.
 */
package com.galtevio.chat.tapcam;

/*
 * Singleton holding the single current PendingTap and notifying a listener when it is set
 * or completed.
 */
public class PendingTapManager {

	private static PendingTapManager instance;
	
	private PendingTap currentPendingTap;
	private Listener listener;
	
	public static PendingTapManager getInstance() {
		if (instance == null) {
			instance = new PendingTapManager();
		}
		return instance;
	}
	
	private PendingTapManager() {
		
	}
	
	public PendingTap getCurrentPendingTap() {
		return currentPendingTap;
	}
	
	/**
	 * Replaces any earlier tap without completing it, and notifies even when pending is null.
	 */
	public void setCurrentPendingTap(PendingTap pending) {
		currentPendingTap = pending;
		if (listener != null) {
			listener.onCurrentPendingTapSet();
		}
	}
	
	public boolean hasPendingTap() {
		return currentPendingTap != null;
	}
	
	public boolean hasPendingTap(long forThreadId) {
		return currentPendingTap != null && currentPendingTap.threadId == forThreadId;
	}
	
	public void pendingTapCompleted(PendingTap tap) {
		// An identity check, so a completion from a tap that has already been replaced leaves the
		// newer current tap and the listener untouched.
		if (currentPendingTap == tap) {
			currentPendingTap = null;
			if (listener != null) {
				listener.onCurrentPendingTapCompleted();
			}
		}
	}
	
	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
	public interface Listener {
		void onCurrentPendingTapSet();
		void onCurrentPendingTapCompleted();
	}

}
