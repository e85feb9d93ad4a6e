package com.facebook;

/** Stand-in for the Facebook Android SDK 3.x FacebookServiceException: an error from Facebook's service. */
public class FacebookServiceException extends FacebookException {
	private static final long serialVersionUID = 1L;

	private final FacebookRequestError error;

	public FacebookServiceException(FacebookRequestError error, String errorMessage) {
		super(errorMessage);
		this.error = error;
	}

	public FacebookRequestError getRequestError() {
		return error;
	}
}
