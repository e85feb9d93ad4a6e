/*
 * Mutable serializable record of one friendship: its id, the inviting and invited user ids, and a
 * status string, all null until set.
 */
package com.jaldatec.game.sdk.core.data;

import java.io.Serializable;

public class SquarFriendship implements Serializable {
	
	/**
	 * Fields use snake_case while the accessors use camelCase; serialized forms carry the field
	 * names.
	 */
	private String id;
	private String inviting_user_id;	
	private String invited_user_id;
	private String status;
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getInvitingUserId() {
		return inviting_user_id;
	}

	public void setInvitingUserId(String inviting_user_id) {
		this.inviting_user_id = inviting_user_id;
	}

	public String getInvitedUserId() {
		return invited_user_id;
	}

	public void setInvitedUserId(String invited_user_id) {
		this.invited_user_id = invited_user_id;
	}

	public String getStatus() {
		return status;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
}
