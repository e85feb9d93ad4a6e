package com.jaldatec.game.sdk.core.service.http;

/**
 * Fields are set only in the constructor.
 */
public class BaseServiceConfiguration implements ServiceConfiguration {
    private String clientId, clientSecret, hostName, protocol;
    private int port;

    public BaseServiceConfiguration(String clientId, String clientSecret, String hostName, String protocol, int port) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.hostName = hostName;
        this.protocol = protocol;
        this.port = port;
    }

    /**
     * Defaults to https on port 443.
     */
    public BaseServiceConfiguration(String clientId, String clientSecret, String hostName) {
        this(clientId, clientSecret, hostName, "https", 443);
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    @Override
    public String getClientSecret() {
        return clientSecret;
    }

    @Override
    public String getHostName() {
        return hostName;
    }

    @Override
    public int getHostPort() {
        return port;
    }

    @Override
    public String getHostProtocol() {
        return protocol;
    }

}
