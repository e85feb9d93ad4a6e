/*
 * Typed error for the "taken" code whose extra payload is the list of suggestion strings read from
 * extra.suggestions.
 */
package com.jaldatec.game.sdk.core.service.http.exception;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;

public class TakenSquarException extends SquarException {

  public TakenSquarException(JsonObject json) throws JsonParseException {
    super(json);
  }

  @Override
  @SuppressWarnings("unchecked")
  public List<String> getExtra() {
    // The cast matches parseExtra below; the result is null when the JSON had no extra member.
    return (List<String>) super.getExtra();
  }

  @Override
  public List<String> parseExtra(JsonObject json) throws JsonParseException {
    List<String> suggestions = new ArrayList<String>();
    // A missing suggestions array gives an empty list, while a non-string element makes
    // getAsString throw.
    JsonArray array = json.has("suggestions") ? json.get("suggestions").getAsJsonArray() : null;
    if (array != null) {
      for (int i=0; i<array.size(); i++) {
        suggestions.add(array.get(i).getAsString());
      }
    }
    return suggestions;
  }
}
