/*
 * Declares the host protocol, name and port plus the OAuth client id and secret a service reads.
 */
package com.jaldatec.game.sdk.core.service.http;

public interface ServiceConfiguration {

  String getHostProtocol();

  String getHostName();

  int getHostPort();

  String getClientId();

  String getClientSecret();

}
