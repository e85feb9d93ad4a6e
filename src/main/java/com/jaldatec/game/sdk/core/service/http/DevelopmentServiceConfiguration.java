/*
 * Base configuration preset with a fixed development host, HTTPS and port 443.
 */
package com.jaldatec.game.sdk.core.service.http;

public class DevelopmentServiceConfiguration extends BaseServiceConfiguration {
    public DevelopmentServiceConfiguration(String clientId, String clientSecret) {
        super(clientId, clientSecret, "dev-apps.gamesdk.example");
    }
}
