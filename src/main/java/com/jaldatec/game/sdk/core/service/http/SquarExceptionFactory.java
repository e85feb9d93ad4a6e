/*
 * Turns an API error JSON object into a typed SquarException when its code is registered. It looks
 * up the class by code and calls that class's JsonObject constructor reflectively.
 */
package com.jaldatec.game.sdk.core.service.http;

import com.google.gson.JsonObject;
import com.jaldatec.game.sdk.core.service.http.exception.BlankSquarException;
import com.jaldatec.game.sdk.core.service.http.exception.SquarException;
import com.jaldatec.game.sdk.core.service.http.exception.TakenSquarException;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public final class SquarExceptionFactory {

  private static final Map<String, Class<? extends SquarException>> EXCEPTIONS =
      new HashMap<String, Class<? extends SquarException>>() {

        {
          put("taken", TakenSquarException.class);
          put("blank", BlankSquarException.class);
        }
      };

  private SquarExceptionFactory() {
    // Empty
  }

  public static final void throwSquarException(JsonObject json) throws SquarException,
      NoSuchMethodException, IllegalAccessException, InvocationTargetException,
      InstantiationException {
    if (json != null) {
      // Gson's get returns null for an absent member, so an object without code ends in a
      // NullPointerException here, not a typed error.
      String code = json.get("code").getAsString();
      // Unregistered codes fall through and the method returns normally, so callers must handle
      // the case where nothing was thrown.
      if (EXCEPTIONS.containsKey(code)) {
        Class<? extends SquarException> clazz = EXCEPTIONS.get(code);
        // Each mapped class needs a public JsonObject constructor or getConstructor throws
        // NoSuchMethodException; e.g. code "taken" throws a TakenSquarException built from the
        // same object.
        throw clazz.getConstructor(JsonObject.class).newInstance(json);
      }
    }
  }

}
