package com.jaldatec.game.sdk.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json Utility
 */
public final class JsonUtils {

	private JsonUtils() {
	}

	/**
	 * Puts a String to a JSONObject. If the value of the String is null, we
	 * explicitly tag it as null using the value "JSONObject.NULL"
	 * 
	 * @param json
	 *            the JSON object to store the data
	 * @param key
	 *            key of the data
	 * @param value
	 *            the String with the value could be null
	 * @return json
	 * @throws JSONException
	 *             is thrown when json has a problem to put a null value
	 */
	public static JSONObject putNullable(JSONObject json, String key,
			Object value) throws JSONException {
		// The value is stored as JSONObject.NULL so the key stays present. org.json removes the
		// key when put() is given a plain null.
		json.put(key, value == null ? JSONObject.NULL : value);
		return json;
	}

	/**
	 * Convert a Iterable<String> to a JSONArray
	 * 
	 * @param stringArray
	 *            the Iterable<String> to convert to JSONArray
	 * @return the JSONArray
	 */
	public static JSONArray convertToJsonArray(Iterable<String> stringArray) {
		JSONArray result = new JSONArray();
		// A null iterable gives an empty array. Null and empty strings are skipped, so the result
		// can be shorter than the input.
		if (stringArray != null) {
			for (String s : stringArray) {
				if (s != null && !"".equals(s)) {
					result.put(s);
				}
			}
		}
		return result;
	}

	/**
	 * Convert a Iterable<Integer> to a JSONArray
	 * 
	 * @param intArray
	 *            the Iterable<Integer> to convert to JSONArray
	 * @return the JSONArray
	 */
	public static JSONArray convertToJsonIntArray(Iterable<Integer> intArray) {
		JSONArray result = new JSONArray();
		// Unlike the String overload, a null iterable throws NullPointerException here. Null
		// elements are skipped.
		for (Integer i : intArray) {
			if (i != null) {
				result.put(i);
			}
		}
		return result;
	}

	/**
	 * Convert a String[] to a JSONArray
	 * 
	 * @param stringArray
	 *            the String[] to convert to JSONArray
	 * @return the JSONArray
	 */
	public static JSONArray convertToJsonArray(String[] stringArray) {
		JSONArray result = new JSONArray();
		// A null array throws NullPointerException. Null and empty strings are skipped.
		for (String s : stringArray) {
			if (s != null && !"".equals(s)) {
				result.put(s);
			}
		}
		return result;
	}

	/**
	 * Convert a JSONArray to an ArrayList of String
	 * 
	 * @param jsonArray
	 *            the JSONArray to convert
	 * @return ArrayList of String
	 * @throws JSONException
	 *             if jsonArray has a problem when doing - jsonArray.length()
	 *             jsonArray.getString(i)
	 */
	public static List<String> convertToStringArray(JSONArray jsonArray)
			throws JSONException {
		List<String> result = new ArrayList<String>();
		// A null JSONArray gives an empty list.
		if (jsonArray != null) {
			for (int i = 0; i < jsonArray.length(); i++) {
				result.add(jsonArray.getString(i));
			}
		}
		return result;
	}

	/**
	 * Same as optString(JSONObject, String), but returns defValue when the
	 * value is JSONObject.NULL or missing.
	 * 
	 * @param json
	 *            the JSON object
	 * @param key
	 *            the key
	 * @param defValue
	 *            the value returned when the key has no value
	 * @return defValue if the value is JSONObject.NULL, otherwise the real value
	 */
	public static String optString(JSONObject json, String key, String defValue) {
		// JSONObject.NULL.equals() is also true for the Java null that opt() returns for a missing
		// key, so a missing key and an explicit null both give defValue. A null json throws.
		return JSONObject.NULL.equals(json.opt(key)) ? defValue : json
				.optString(key);
	}

	/**
	 * The difference between JSONObject.optString(String key) is that
	 * optString(String) is based on .opt(String value) method which returns a
	 * null value (JSONObject.NULL) if key doesn't exist or is null. However, it
	 * returns a value "null" of String if this key actually has a null value.
	 * This method tries to distinguish these 2 cases and this method returns
	 * instead Java null.
	 * 
	 * @param json
	 *            the JSON object
	 * @param key
	 *            the key
	 * @return Java null if the value is JSONObject.NULL or json is null,
	 *         otherwise there is the real value
	 */
	public static String optString(JSONObject json, String key) {
		// Returns null if json or key is null, if the key is missing, or if its value is
		// JSONObject.NULL. Any other value is returned in string form.
		return json == null || key == null
				|| JSONObject.NULL.equals(json.opt(key)) ? null : json
				.optString(key);
	}

	/**
	 * Similar to key JSONObject.opt(key).equals(JSONObject.NULL)
	 * 
	 * @param json
	 *            the JSON object
	 * @param key
	 *            the key
	 * @return true if the value is JSONObject.NULL or missing, otherwise false
	 */
	public static boolean isNull(JSONObject json, String key) {
		// json must not be null.
		return JSONObject.NULL.equals(json.opt(key));
	}

	/**
	 * Vérifie si les coordonnées sont valides
	 * 
	 * @param latitude
	 * @param longitude
	 */
	public static boolean isValidCoordinates(double latitude, double longitude) {
		// Check the latitude, longitude values
		return latitude >= -90f && latitude <= 90f && longitude >= -180f
				&& longitude <= 180f;
	}

	/**
	 * Ajoute les coordonnées dans le Json object.<br>
	 * Si les coordonnées ne sont pas valides, elles ne sont pas ajoutées.
	 * 
	 * @param json
	 *            , json initial
	 * @param latitude
	 * @param longitude
	 * @throws JSONException
	 */
	public static void addCoordinates(JSONObject json, double latitude,
			double longitude) throws JSONException {
		// A null json or out-of-range coordinates leave json untouched. The bounds are inclusive,
		// so (90, 180) is added, while NaN fails every comparison and is not added.
		if (json != null && isValidCoordinates(latitude, longitude)) {
			JSONObject coordinatesJson = new JSONObject();
			// The nested object is attached before it is filled. put() stores the reference, so
			// the later puts still show up in json.
			json.put("coordinates", coordinatesJson);
			coordinatesJson.put("latitude", latitude);
			coordinatesJson.put("longitude", longitude);
		}
	}

	/**
	 * Creates a JSONObject and put all key-value pairs. This method is used to
	 * reduce the number of lines that sometimes can be make source code of json
	 * not clear, and it should use only for simple object. <b>Use it carefully
	 * because it puts "key-value" pairs by using JSONObject.put(key, value). So
	 * in case the key already is existed, the old value will be overwritten.</b>
	 * 
	 * <pre>
	 * JSONObject jsonObject = jsonObject(&quot;id&quot;, 1, &quot;name&quot;, &quot;club&quot;);
	 * </pre>
	 * 
	 * @param params
	 *            the key value pair that need to put to JSONObject
	 * @return jsonObject with key-value pairs
	 * @throws IllegalArgumentException
	 *             when there are an odd number of key-value pairs
	 * @throws JSONException
	 */
	public static JSONObject jsonObject(Object... params) throws JSONException {
		JSONObject json = new JSONObject();
		if (params != null) {
			// An odd count throws before anything is put. Keys go through String.valueOf, so a
			// null key becomes "null". A repeated key keeps the last value: ("id", 1, "id", 2)
			// gives {"id":2}.
			if (params.length % 2 == 0) {
				for (int i = 0; i < params.length; i += 2) {
					json.put(String.valueOf(params[i]), params[i + 1]);
				}
			} else {
				throw new IllegalArgumentException(
						"There must be 2X parameters passing through this method");
			}
		}
		return json;
	}

	/**
	 * Creates a JSONArray and put all parameters into this array
	 * 
	 * @param params
	 *            the list array elements separates by comma
	 * @return jsonArray
	 * @throws JSONException
	 */
	public static JSONArray jsonArray(Object... params) throws JSONException {
		JSONArray json = new JSONArray();
		// A null params array gives an empty JSONArray.
		if (params != null) {
			for (Object p : params) {
				json.put(p);
			}
		}
		return json;
	}
}
