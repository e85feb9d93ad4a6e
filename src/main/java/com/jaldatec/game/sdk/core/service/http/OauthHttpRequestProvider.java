/*
 * Factory HttpService uses to create each request for a URL and method.
 */
package com.jaldatec.game.sdk.core.service.http;

import com.jaldatec.game.sdk.core.service.OauthHttpRequest;

public interface OauthHttpRequestProvider {
    OauthHttpRequest request(CharSequence url, String method);
}
