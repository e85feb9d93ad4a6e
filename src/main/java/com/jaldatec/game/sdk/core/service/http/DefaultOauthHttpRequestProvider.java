/*
 * Creates plain OauthHttpRequest instances; HttpService applies its own configure step afterwards.
 */
package com.jaldatec.game.sdk.core.service.http;

import com.jaldatec.game.sdk.core.service.OauthHttpRequest;

public class DefaultOauthHttpRequestProvider implements OauthHttpRequestProvider {
    @Override
    public OauthHttpRequest request(CharSequence url, String method) {
        return new OauthHttpRequest(url, method);
    }
}
