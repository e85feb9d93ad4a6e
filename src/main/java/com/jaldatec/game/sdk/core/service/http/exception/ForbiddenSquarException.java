/*
 * API error built either from the server's JSON fields or from a message prefixed with a
 * rate-limit note.
 */
package com.jaldatec.game.sdk.core.service.http.exception;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

public class ForbiddenSquarException extends SquarException {

  public ForbiddenSquarException(String message) throws JsonParseException {
    // E.g. a message "x" yields "Rate limit for this hour exceeded: x".
    super(String.format("Rate limit for this hour exceeded: %s", message));
  }
  
  public ForbiddenSquarException(JsonObject json) throws JsonParseException {
    super(json);
  }

}
