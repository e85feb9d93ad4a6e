/*
 * A server campaign record; Serializable, so it can be stored in a Bundle or Intent extra as a
 * whole.
 */
package com.jaldatec.game.sdk.core.data;

import java.io.Serializable;

/**
 * A campaign as the server sends it: how many Facebook invitations turned into players, and
 * whether the campaign has ended.
 */
public class SquarCampaign implements Serializable {

	/**
	 * Read through the camel-case getter; the field keeps its name as it stands.
	 */
	private int conversed_facebook_invitation_count;
	private boolean expired;

	public int getConversedFacebookInvitationCount() {
		return conversed_facebook_invitation_count;
	}

	public boolean isExpired() {
		return expired;
	}

}
