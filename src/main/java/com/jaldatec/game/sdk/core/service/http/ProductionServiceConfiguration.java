/*
 * Binds the base configuration to the fixed production host name, leaving client id and secret to
 * the caller.
 */
package com.jaldatec.game.sdk.core.service.http;

public class ProductionServiceConfiguration extends BaseServiceConfiguration {

  public ProductionServiceConfiguration(String clientId, String clientSecret) {
    super(clientId, clientSecret, "apps.gamehost.example");
  }

}
