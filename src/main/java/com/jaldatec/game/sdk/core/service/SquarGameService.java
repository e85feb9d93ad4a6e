/*
 * Declares the backend operations of the game SDK. Four methods obtain a SquarUserToken: password
 * login, Facebook token login, refresh and registration. The rest use such a token to read the
 * profile, fetch or send tracking events, report shares, post text and a photo to a community
 * topic, track a single event and read campaign details. The two enums each offer one constant,
 * invite and facebook. Every method may throw any Exception, so callers must handle transport and
 * server errors themselves.
 */
package com.jaldatec.game.sdk.core.service;

import com.jaldatec.game.sdk.core.data.SquarCampaign;
import com.jaldatec.game.sdk.core.data.SquarTrackingEvent;
import com.jaldatec.game.sdk.core.data.SquarUser;
import com.jaldatec.game.sdk.core.data.SquarUserToken;
import com.jaldatec.game.sdk.core.service.tracking.SquarTrackingReportQuery;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public interface SquarGameService {
    enum SharingType {
        invite
    }

    enum SharingMedia {
        facebook
    }

    SquarUserToken login(String username, String password) throws Exception;
    SquarUserToken loginWithFacebook(String accessToken) throws Exception;
    SquarUserToken refreshToken(SquarUserToken userToken) throws Exception;
    SquarUserToken register(String username, String password, String name, String email, String phone) throws Exception;
    SquarUser getProfile(SquarUserToken userToken) throws Exception;
    List<SquarTrackingEvent> getTrackingReport(SquarUserToken userToken, SquarTrackingReportQuery query) throws Exception;
    void sendEvents(SquarUserToken userToken, List<SquarTrackingEvent> trackingEvents) throws Exception;
    void sharingTrackers(SquarUserToken userToken, SharingType type, SharingMedia media, List<String> ids) throws Exception;
    void postToCommunity(SquarUserToken userToken, String topicId, String text, File photoFile) throws Exception;
    void trackEvent(SquarUserToken userToken, String category, String action, String label, Long value, JSONObject extras) throws Exception;
    SquarCampaign getCampaignDetails(SquarUserToken userToken, String campaignId) throws Exception;
}
