/*
 * Holds one delivery receipt from the server: message id, recipient and state. State maps the
 * server's state strings to enum values.
 */
package com.galtevio.ott;

class MessageReceipt {
	
	final String id, recipient;
	final State state;
	
	MessageReceipt(String id, String recipient, State state) {
		this.id = id;
		this.recipient = recipient;
		this.state = state;
	}
	
	static enum State {
		DELIVERED("delivered"),
		FAILED("failed"),
		READ("read"),
		DELIVERED_NO_READ("delivered_no_read");
		
		final String str;
		
		State(String str) {
			this.str = str;
		}
		
		/**
		 * Matches exactly and case-sensitively. An unknown or null value throws
		 * IllegalArgumentException, which CheckServerApi catches to fail the whole check.
		 */
		static State toState(String value) {
			State state;
			if (DELIVERED.str.equals(value)) {
				state = DELIVERED;
			} else if (FAILED.str.equals(value)) {
				state = FAILED;
			} else if (READ.str.equals(value)) {
				state = READ;
			} else if (DELIVERED_NO_READ.str.equals(value)) {
				state = DELIVERED_NO_READ;
			} else {
				throw new IllegalArgumentException("Invalid state string \"" + value + "\"");
			}
			return state;
		}
	}
	
}
