/*
 * Typed error for the "blank" code, built by SquarExceptionFactory from the error JSON with no
 * extra parsing.
 */
package com.jaldatec.game.sdk.core.service.http.exception;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

public class BlankSquarException extends SquarException {

  public BlankSquarException(JsonObject json) throws JsonParseException {
    super(json);
  }

}
