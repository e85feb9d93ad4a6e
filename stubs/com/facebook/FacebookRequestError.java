package com.facebook;

/** Stand-in for the Facebook Android SDK 3.x FacebookRequestError: an error answered by Facebook. */
public class FacebookRequestError {

	private final int errorCode;
	private final String errorMessage;
	private final boolean shouldNotifyUser;

	public FacebookRequestError(int errorCode, String errorMessage, boolean shouldNotifyUser) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.shouldNotifyUser = shouldNotifyUser;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public boolean shouldNotifyUser() {
		return shouldNotifyUser;
	}
}
