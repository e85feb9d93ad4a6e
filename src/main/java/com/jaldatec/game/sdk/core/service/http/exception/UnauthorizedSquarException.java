/*
 * Error for rejected credentials; SquarGameHttpService catches it to refresh the user token and
 * repeat a call once.
 */
package com.jaldatec.game.sdk.core.service.http.exception;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

public class UnauthorizedSquarException extends SquarException {

  public UnauthorizedSquarException(String message) throws JsonParseException {
    super(message);
  }

  public UnauthorizedSquarException(JsonObject json) throws JsonParseException {
    super(json);
  }

}
