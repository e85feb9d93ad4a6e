/*
 * Adds an optional user token and an opaque tag to the HttpRequest builder. A non-null token also
 * adds an "Authorization: Bearer <access token>" header, and the tag is where HttpService keeps
 * its per-call log number.
 */
package com.jaldatec.game.sdk.core.service;

import com.github.kevinsawicki.http.HttpRequest;
import com.jaldatec.game.sdk.core.data.SquarUserToken;

import java.net.URL;

public class OauthHttpRequest extends HttpRequest {
    private SquarUserToken userToken;
    private Object tag;

    public OauthHttpRequest(CharSequence url, String method) throws HttpRequestException {
        super(url, method);
    }

    public OauthHttpRequest(URL url, String method) throws HttpRequestException {
        super(url, method);
    }

    /**
     * Passing null clears the stored token but leaves any Authorization header added earlier on
     * this request.
     */
    public OauthHttpRequest userToken(SquarUserToken userToken) {
        this.userToken = userToken;
        if (this.userToken != null) {
            header("Authorization", String.format("Bearer %s", userToken.getAccessToken()));
        }

        return this;
    }

    public SquarUserToken userToken() {
        return userToken;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
