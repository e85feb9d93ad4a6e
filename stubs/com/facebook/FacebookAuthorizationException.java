package com.facebook;

/** Stand-in for the Facebook Android SDK 3.x FacebookAuthorizationException: a login failed. */
public class FacebookAuthorizationException extends FacebookException {
	private static final long serialVersionUID = 1L;

	public FacebookAuthorizationException() {
	}

	public FacebookAuthorizationException(String message) {
		super(message);
	}
}
