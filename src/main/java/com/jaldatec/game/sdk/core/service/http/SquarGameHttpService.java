/*
 * Implements the game service over HTTP. Each method builds a JSON or multipart body, sends it
 * through the inherited callApi and decodes the reply with resultInJson or resultInResponse. Token
 * endpoints post the configured client id and secret with a grant type. User-scoped calls go
 * through callApiExpiredTokenAware: on an UnauthorizedSquarException it refreshes the token,
 * stores the new one in SquarSession and repeats the call once. Constructors chain toward the
 * three-argument one, filling omitted parts from SquarSession defaults or a new
 * DefaultOauthHttpRequestProvider.
 */
package com.jaldatec.game.sdk.core.service.http;

import com.jaldatec.game.sdk.core.SquarSession;
import com.jaldatec.game.sdk.core.data.SquarCampaign;
import com.jaldatec.game.sdk.core.data.SquarTrackingEvent;
import com.jaldatec.game.sdk.core.data.SquarUser;
import com.jaldatec.game.sdk.core.data.SquarUserToken;
import com.jaldatec.game.sdk.core.service.OauthHttpRequest;
import com.jaldatec.game.sdk.core.service.SquarGameService;
import com.jaldatec.game.sdk.core.service.http.exception.UnauthorizedSquarException;
import com.jaldatec.game.sdk.core.service.tracking.SquarTrackingReportQuery;
import com.jaldatec.game.sdk.utils.IsoDate;
import com.jaldatec.game.sdk.utils.JsonUtils;

import java.io.File;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SquarGameHttpService extends HttpService implements SquarGameService {

  public SquarGameHttpService(ServiceConfiguration serviceConfiguration,
      OauthHttpRequestProvider oauthHttpRequestProvider, UserAgentProvider userAgentProvider) {
    super(serviceConfiguration, oauthHttpRequestProvider, userAgentProvider);
  }

  public SquarGameHttpService(ServiceConfiguration serviceConfiguration,
      OauthHttpRequestProvider oauthHttpRequestProvider) {
    super(serviceConfiguration, oauthHttpRequestProvider,
        SquarSession.getDefaultUserAgentProvider());
  }

  public SquarGameHttpService(ServiceConfiguration serviceConfiguration,
      UserAgentProvider userAgentProvider) {
    this(serviceConfiguration, new DefaultOauthHttpRequestProvider(), userAgentProvider);
  }

  public SquarGameHttpService(ServiceConfiguration serviceConfiguration) {
    this(serviceConfiguration, SquarSession.getDefaultUserAgentProvider());
  }

  /**
   * Takes the configuration and user agent from SquarSession defaults and uses a new
   * DefaultOauthHttpRequestProvider.
   */
  public SquarGameHttpService() {
    this(SquarSession.getDefaultServiceConfiguration());
  }

  /* Token */
  @Override
  public SquarUserToken refreshToken(SquarUserToken token) throws Exception {
    // Assertions run only when the JVM enables them with -ea; otherwise a null token fails later
    // at getRefreshToken.
    assert token != null;

    // Calls the token endpoint with no user token, posting a refresh_token grant together with the
    // client credentials.
    OauthHttpRequest request =
        callApi("/oauth/token", null, "POST", null, JsonUtils.jsonObject(
            "grant_type", "refresh_token", "client_id", getServiceConfiguration().getClientId(),
            "client_secret", getServiceConfiguration().getClientSecret(), "refresh_token",
            token.getRefreshToken()).toString());
    // The token endpoint's body is decoded straight into SquarUserToken, whereas the API endpoints
    // go through resultInResponse and then getObject.
    return resultInJson(request, SquarUserToken.class);
  }

  @Override
  public SquarUserToken login(String username, String password) throws Exception {
    assert username != null;
    assert password != null;

    // Password grant: the user's credentials and the client credentials travel together in one
    // JSON body.
    OauthHttpRequest request =
        callApi("/oauth/token", null, "POST", null, JsonUtils.jsonObject(
            "grant_type", "password", "username", username, "password", password, "client_id",
            getServiceConfiguration().getClientId(), "client_secret",
            getServiceConfiguration().getClientSecret()).toString());
    return resultInJson(request, SquarUserToken.class);
  }

  @Override
  public SquarUserToken loginWithFacebook(String facebookToken) throws Exception {
    assert facebookToken != null;

    // Uses grant_type password but on a separate endpoint, with fb_token in place of username and
    // password.
    OauthHttpRequest request =
        callApi("/api/v2/facebook_login", null, "POST", null, JsonUtils
            .jsonObject("grant_type", "password", "fb_token", facebookToken, "client_id",
                getServiceConfiguration().getClientId(), "client_secret",
                getServiceConfiguration().getClientSecret()).toString());
    return resultInJson(request, SquarUserToken.class);
  }

  @Override
  public SquarUser getProfile(SquarUserToken token) throws Exception {
    assert token != null;

    OauthHttpRequest request =
        callApiExpiredTokenAware("/api/v2/profile", token, "GET", null, null);
    return this.resultInResponse(request, SquarUser.class).getObject();
  }

  @Override
  public SquarUserToken register(String username, String password, String name, String email,
      String phone) throws Exception {
    // first we get a ClientCredentials token
    OauthHttpRequest request =
        callApi("/oauth/token", null, "POST", null, JsonUtils.jsonObject(
            "grant_type", "client_credentials", "client_id",
            getServiceConfiguration().getClientId(), "client_secret",
            getServiceConfiguration().getClientSecret()).toString());
    // This client_credentials token only authorizes the signup request below and is not stored in
    // SquarSession.
    final SquarUserToken token = resultInJson(request, SquarUserToken.class);

    // then we perform sign up
    request =
        callApi("/api/v2/signup", token, "POST", null, JsonUtils.jsonObject(
            "username", username, "password", password, "name", name, "email", email, "phone", phone)
            .toString());
    // Signup uses plain callApi, so an unauthorized reply propagates instead of triggering a
    // refresh; the caller gets the user token from the signup response.
    return this.resultInResponse(request, SquarUserToken.class).getObject();
  }
  
  /* Tracking */
  @Override
  public void trackEvent(SquarUserToken token, String category, String action, String label,
      Long value, JSONObject extras) throws Exception {
    assert category != null;
    assert action != null;

    // The action is sent under the key interaction; label, value and extras may be null and are
    // handed to JsonUtils.jsonObject as they are.
    callApiExpiredTokenAware("/api/v2/application_trackers", token, "POST", null,
        JsonUtils.jsonObject("category", category, "interaction", action, "label", label, "value",
            value, "extras", extras).toString());
  }

  @Override
  public void sendEvents(SquarUserToken token, List<SquarTrackingEvent> events) throws Exception {
    JSONArray body = new JSONArray();
    // All events go in one batch array posted under events; an empty list still sends a request
    // with an empty array.
    for (SquarTrackingEvent trackingEvent : events) {
      assert trackingEvent.getCategory() != null;
      assert trackingEvent.getAction() != null;

      // created_at is formatted with IsoDate and extras are re-parsed from their string form;
      // either is null when the event lacks it. A malformed extras string throws while the batch
      // is built, so nothing is sent.
      body.put(JsonUtils.jsonObject("category", trackingEvent.getCategory(), "interaction",
          trackingEvent.getAction(), "label", trackingEvent.getLabel(), "value",
          trackingEvent.getValue(), "created_at",
          trackingEvent.getCreatedAt() == null ? null : IsoDate.format(
              trackingEvent.getCreatedAt(), null), "extras",
          trackingEvent.getExtras() == null ? null : new JSONObject(
              trackingEvent.getExtrasAsString())));
    }

    callApiExpiredTokenAware("/api/v2/application_trackers", token, "POST", null,
        JsonUtils.jsonObject("events", body).toString());
  }

  @Override
  public void postToCommunity(SquarUserToken token, String topicId, String text, File photoFile)
      throws Exception {
    assert text != null || photoFile != null;

    // Multipart form with fields named post[...]. The topic part is always included, and the photo
    // part carries the fixed name file.png with content type image/jpg.
    callApiExpiredTokenAware("/api/v2/posts", token, "POST", null, null,
        new StringPart("post[topic_id]", topicId), text == null ? null : new StringPart(
            "post[text]", text), photoFile == null ? null : new FilePart("post[photo]", "file.png",
            "image/jpg", photoFile));
  }

  @Override
  public List<SquarTrackingEvent> getTrackingReport(SquarUserToken token,
      SquarTrackingReportQuery query) throws Exception {
    assert query != null;

    // Filters from query.getParams() go out as GET parameters, and the reply's list is unwrapped
    // with getObjects.
    OauthHttpRequest request =
        callApiExpiredTokenAware("/api/v2/application_trackers/report", token,
            "GET", query.getParams(), null);
    return this.resultInResponse(request, SquarTrackingEvent.class).getObjects();
  }

  /* Campaign */
  @Override
  public SquarCampaign getCampaignDetails(SquarUserToken token, String campaignId) throws Exception {
    assert campaignId != null;

    OauthHttpRequest request =
        callApiExpiredTokenAware("/api/v2/campaigns/" + campaignId, token, "GET",
            null, null);
    return this.resultInResponse(request, SquarCampaign.class).getObject();
  }

  /* Tracker */
  @Override
  public void sharingTrackers(SquarUserToken token, SharingType sharingType,
      SharingMedia sharingMedia, List<String> ids) throws Exception {
    assert token != null;
    assert sharingType != null;
    assert sharingMedia != null;
    assert ids != null && !ids.isEmpty();

    // Enum values are sent by name(), and ids as a JSON array built by
    // JsonUtils.convertToJsonArray.
    callApiExpiredTokenAware("/api/v2/sharing_trackers", token, "POST", null,
        JsonUtils.jsonObject("sharing_type", sharingType.name(), "media", sharingMedia.name(),
            "ids", JsonUtils.convertToJsonArray(ids)).toString());
  }

  /**
   * Retries only once: if the repeated call or refreshToken itself throws, that exception reaches
   * the caller.
   */
  protected OauthHttpRequest callApiExpiredTokenAware(String api, SquarUserToken userToken,
      String requestMethod, List<NameValuePair> params, String body, Part... parts)
      throws Exception {
    OauthHttpRequest request;
    try {
      request = callApi(api, userToken, requestMethod, params, body, parts);
    } catch (UnauthorizedSquarException e) {
      // Refreshes the token that was passed in, not the session's; a null userToken makes
      // refreshToken fail.
      SquarUserToken newToken = refreshToken(userToken);
      // The new token is stored before the retry, so the session keeps it even if the repeated
      // call then fails.
      SquarSession.setUserToken(newToken);
      request = callApi(api, newToken, requestMethod, params, body, parts);
    }

    return request;
  }

}
