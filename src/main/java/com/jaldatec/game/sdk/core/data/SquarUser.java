/*
 * A user profile record; Serializable, so it travels as an Intent extra, as
 * FacebookLoginActivityTest reads it back with getSerializableExtra.
 */
package com.jaldatec.game.sdk.core.data;

import java.io.Serializable;

/**
 * The user's profile as the server sends it. avatar is a URL that may hold a {size} placeholder.
 */
public class SquarUser implements Serializable {

	private String id;
	private String username;
	private String email;
	private String avatar;

	public String getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public String getEmail() {
		return email;
	}

	public String getAvatar() {
		return avatar;
	}

}
