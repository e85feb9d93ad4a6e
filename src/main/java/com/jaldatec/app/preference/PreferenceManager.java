/*
 * Keeps the signed-in SquarUser in memory and mirrors it as JSON under one key of a private
 * preferences file, loading it once in the constructor. Every read and write of the cached user
 * holds LOCK, so setSquarUser updates the field and queues the disk write as one step, while
 * getSquarUser never reads from disk.
 */
package com.jaldatec.app.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.jaldatec.game.sdk.core.data.SquarUser;

public class PreferenceManager implements SharedPreferences.OnSharedPreferenceChangeListener{
	
	/**
	 * Shared Gson instance; Date fields are written and read with a year-month-day pattern, so
	 * their time of day is not kept when saved.
	 */
	public static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
	
	private final Object LOCK = new Object();
	
	private SquarUser squarUser;
	
	private SharedPreferences preferences;

	
	public PreferenceManager(Context context){
		preferences = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
		preferences.registerOnSharedPreferenceChangeListener(this);

		loadData();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}

	private void loadData() {
		synchronized (LOCK) {
			String userJson = preferences.getString(Constants.KEY_USER, null);
			try {
				// A missing entry gives a null string, which Gson turns into a null user;
				// malformed JSON is swallowed and leaves the field unchanged (null when reached
				// from the constructor).
				squarUser = GSON.fromJson(userJson, SquarUser.class);
			} catch (JsonParseException e) {
			}
		}
	}
	
	

	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void setSquarUser(SquarUser squarUser) {
		synchronized (LOCK) {
			this.squarUser = squarUser;
			
			SharedPreferences.Editor editor = preferences.edit();
			// A null user clears the whole preferences file, not only the user key.
			if (squarUser == null) {
				editor.clear();
			} else {
				Crashlytics.setUserName(squarUser.getUsername());
				Crashlytics.setUserEmail(squarUser.getEmail());
				Crashlytics.setUserIdentifier(squarUser.getId());
				editor.putString(Constants.KEY_USER, GSON.toJson(squarUser));
			}
			// apply writes in the background and exists from API level 9; older devices fall back
			// to the blocking commit.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				editor.apply();
			} else {
				editor.commit();
			}
		}		
	}	

	public SquarUser getSquarUser() {
		synchronized (LOCK) {
			return squarUser;
		}
	}	
	
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void clear() {
		synchronized (LOCK) {
			SharedPreferences.Editor editor = preferences.edit().clear();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				editor.apply();
			} else {
				editor.commit();
			}
		}
	}	
	
	private static final class Constants {
		static final String PREF_NAME = "truefalse_session";
		static final String KEY_USER = "user";
	}	
}
