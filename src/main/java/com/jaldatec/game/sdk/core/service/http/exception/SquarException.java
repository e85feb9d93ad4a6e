/*
 * Holds an API error's resource, field, code, message and optional extra payload, read from a Gson
 * object or set from a plain message. As an IOException it travels through I/O-throwing call
 * paths.
 */
package com.jaldatec.game.sdk.core.service.http.exception;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;

public class SquarException extends IOException {

  private String resource;
  private String field;
  private String code;
  private String message;
  private Object extra;

  public SquarException(JsonObject json) throws JsonParseException {
    // IOException's own message stays null, so the overridden getMessage returns the parsed
    // message field instead.
    super();
    // A null json leaves every field null.
    if (json != null) {
      resource = json.has("resource") ? json.get("resource").getAsString() : null;
      // code is required: a JSON object without it throws NullPointerException here.
      code = json.get("code").getAsString();
      message = json.has("message") ? json.get("message").getAsString() : null;
      field = json.has("field") ? json.get("field").getAsString() : null;
      
      if (json.has("extra")) {
        // extra must be a JSON object, and parseExtra runs during construction, before any
        // subclass field initializers.
        JsonObject extraJson = json.get("extra").getAsJsonObject();
        extra = parseExtra(extraJson);
      }
    }
  }
  
  public SquarException(String message) {
    super(message);
    this.message = message;
  }

  public String getResource() {
    return resource;
  }

  public String getField() {
    return field;
  }

  public String getCode() {
    return code;
  }

  @Override
  public String getMessage() {
    return message;
  }

  public Object getExtra() {
    return extra;
  }

  /**
   * The base returns null, so extra stays null unless a subclass overrides this.
   */
  public Object parseExtra(JsonObject json) throws JsonParseException {
    // let subclasses implement
    return null;
  }

}
