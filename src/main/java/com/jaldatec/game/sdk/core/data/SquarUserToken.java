/*
 * Token record of access token, type, expiry and refresh token, with snake_case fields and no
 * setters.
 */
package com.jaldatec.game.sdk.core.data;

import java.io.Serializable;

public class SquarUserToken implements Serializable {

	private String access_token;
	private String token_type;
	private long expires_in;
	private String refresh_token;
	
	/**
	 * The empty constructor leaves the strings null and expires_in at 0. SquarSession rebuilds a
	 * token from storage only when the access token and type are both present.
	 */
	public SquarUserToken() {
		
	}
	
	public SquarUserToken(String access_token, String token_type, long expires_in, String refresh_token) {
		this.access_token = access_token;
		this.token_type = token_type;
		this.expires_in = expires_in;
		this.refresh_token = refresh_token;
	}

	public String getAccessToken() {
		return access_token;
	}
	
	public String getType() {
		return token_type;
	}
	
	public long getExpiresIn() {
		return expires_in;
	}
	
	public String getRefreshToken() {
		return refresh_token;
	}

}
