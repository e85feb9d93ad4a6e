package com.facebook;

/** Stand-in for the Facebook Android SDK 3.x FacebookException. */
public class FacebookException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookException() {
	}

	public FacebookException(String message) {
		super(message);
	}

	public FacebookException(String message, Throwable cause) {
		super(message, cause);
	}
}
