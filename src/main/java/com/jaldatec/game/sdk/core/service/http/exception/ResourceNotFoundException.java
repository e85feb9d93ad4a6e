/*
 * Not-found error built either from the server's JSON fields or from a plain message passed to
 * SquarException unchanged.
 */
package com.jaldatec.game.sdk.core.service.http.exception;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

public class ResourceNotFoundException extends SquarException {

  public ResourceNotFoundException(String message) throws JsonParseException {
    super(message);
  }
  
  public ResourceNotFoundException(JsonObject json) throws JsonParseException {
    super(json);
  }

}
