/*
 * API error built either from the server's JSON fields or from a message prefixed with a note
 * about a missing or malformed parameter.
 */
package com.jaldatec.game.sdk.core.service.http.exception;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

public class InvalidRequestSquarException extends SquarException {

  public InvalidRequestSquarException(String message) throws JsonParseException {
    // E.g. a message "id" yields "A required parameter was missing or a parameter was malformed:
    // id".
    super(String.format("A required parameter was missing or a parameter was malformed: %s", message));
  }

  public InvalidRequestSquarException(JsonObject json) throws JsonParseException {
    super(json);
  }

}
