/*
 * Supplies the User-Agent string; SquarSession offers a default provider that the service
 * constructors fall back to.
 */
package com.jaldatec.game.sdk.core.service.http;

public interface UserAgentProvider {
  String getUserAgent();
}
