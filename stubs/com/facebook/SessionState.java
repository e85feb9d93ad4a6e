package com.facebook;

/** Stand-in for the Facebook Android SDK 3.x SessionState: the states of a Session. */
public enum SessionState {
	/**
	 * Lacks the SDK's CREATED_TOKEN_LOADED.
	 */
	CREATED, OPENING, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED
}
