/*
 * Holds process-wide login state in static fields guarded by STATIC_LOCK: the user token and user
 * mirrored from a private preferences file, the default service configuration and user agent
 * provider, and the AppSettings instance. init starts network status tracking, an NTP time sync
 * service and the tracker, then loads the stored session and listens for changes to it.
 * setUserToken and setUser write to the file, and each write triggers loadData, which rebuilds
 * both objects from what is stored. logout clears the token, which wipes the file, and then resets
 * AppSettings.
 */
package com.jaldatec.game.sdk.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.jaldatec.game.sdk.R;
import com.jaldatec.game.sdk.core.data.SquarUser;
import com.jaldatec.game.sdk.core.data.SquarUserToken;
import com.jaldatec.game.sdk.core.service.http.AndroidUserAgentProvider;
import com.jaldatec.game.sdk.core.service.http.HttpService;
import com.jaldatec.game.sdk.core.service.http.ServiceConfiguration;
import com.jaldatec.game.sdk.core.service.http.UserAgentProvider;
import com.jaldatec.game.sdk.core.service.tracking.NetworkStatusBroadcastReceiver;
import com.jaldatec.game.sdk.core.service.tracking.SquarEasyTracker;
import com.jaldatec.game.sdk.core.service.tracking.SyncTimeFromNtpServer;
import com.jaldatec.game.sdk.utils.LanguageUtils;

public final class SquarSession {
	
	private static final Object STATIC_LOCK = new Object();
	
	private static boolean isInitialized;
	private static SharedPreferences preferences;
	private static ServiceConfiguration defaultServiceConfiguration;
	private static UserAgentProvider defaultUserAgentProvider;
	private static AppSettings appSettings;
	private static SquarUserToken userToken;
	private static SquarUser user;
	private static Context context;
	// Held here because the preferences keep their listeners only weakly.
	private static SharedPreferences.OnSharedPreferenceChangeListener preferencesListener;

    /**
     * Only the first call does any work. Later calls wait until it has finished, then return,
     * even with a different configuration. It must run before setUserToken, setUser or logout,
     * which use preferences and appSettings.
     */
    public static synchronized void init(Context context, ServiceConfiguration defaultServiceConfiguration) {
		synchronized (STATIC_LOCK) {
			if (isInitialized) {
				return;
			}
			isInitialized = true;
		}
		// Every service below gets the application context rather than the caller's, so the static
		// fields never hold an Activity.
		final Context applicationContext = context.getApplicationContext();

		NetworkStatusBroadcastReceiver.initNetworkStatus(applicationContext);
		Intent intent = new Intent(applicationContext, SyncTimeFromNtpServer.class);
		applicationContext.startService(intent);
		SquarEasyTracker.getInstance().setContext(applicationContext);

		setDefaultServiceConfiguration(defaultServiceConfiguration);
		defaultUserAgentProvider = new AndroidUserAgentProvider(applicationContext);
		preferences = applicationContext.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
		preferences.registerOnSharedPreferenceChangeListener(preferencesListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				loadData();
			}
		});
		// Registering a listener reports no existing values, so the stored session is loaded once
		// directly.
		loadData();

		// Created last, so getAppSettings returns null until init gets here, and logout called
		// before then fails on the null reference.
		appSettings = new AppSettings(applicationContext);
	}
	
	public static ServiceConfiguration getDefaultServiceConfiguration() {
		synchronized (STATIC_LOCK) {
			return defaultServiceConfiguration;
		}
	}

	public static void setDefaultServiceConfiguration(ServiceConfiguration defaultServiceConfiguration) {
		synchronized (STATIC_LOCK) {
			SquarSession.defaultServiceConfiguration = defaultServiceConfiguration;
		}
	}
	
	public static UserAgentProvider getDefaultUserAgentProvider() {
		synchronized (STATIC_LOCK) {
			return defaultUserAgentProvider;
		}
	}

	public static void setDefaultUserAgentProvider(UserAgentProvider userAgentProvider) {
		synchronized (STATIC_LOCK) {
			defaultUserAgentProvider = userAgentProvider;
		}
	}
	
	/**
	 * Runs from init and from the listener on any key change, rebuilding both objects from
	 * scratch. A token exists only when access_token and token_type are both stored. For example,
	 * with only access_token stored the token is null and isLoggedIn is false; a missing
	 * expires_in reads as 0 and a missing refresh token as null.
	 */
	private static void loadData() {
		synchronized (STATIC_LOCK) {
			// Load the user token
			String access_token = preferences.getString(Constants.KEY_ACCESS_TOKEN, null);
			String token_type = preferences.getString(Constants.KEY_TOKEN_TYPE, null);
			long expires_in = preferences.getLong(Constants.KEY_EXPIRES_IN, 0);
			String refresh_token = preferences.getString(Constants.KEY_REFRESH_TOKEN, null);
			userToken = (access_token != null && token_type != null)
					? new SquarUserToken(access_token, token_type, expires_in, refresh_token)
					: null;
			
			// Load the user
			String userObject = preferences.getString(Constants.KEY_USER, null);
			// The user is stored as Gson JSON text and parsed again on each reload, so getUser
			// returns a new object after each change to the file.
			user = (userObject == null) ? null : 
				HttpService.GSON.fromJson(userObject, SquarUser.class);
		}
	}
	
	public static boolean isLoggedIn() {
		// Login means only that a token is held; its expiry is not checked.
		return hasUserToken();
	}
	
	public static boolean hasUserToken() {
		return getUserToken() != null;
	}
	
	public static SquarUserToken getUserToken() {
		synchronized (STATIC_LOCK) {
			return userToken;
		}
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static void setUserToken(SquarUserToken userToken) {
		synchronized (STATIC_LOCK) {
			// Compared by reference, so another object with equal fields is written again. Once
			// the change listener has run loadData, getUserToken returns a rebuilt copy rather
			// than the object passed in.
			if (SquarSession.userToken != userToken) {
				SquarSession.userToken = userToken;
				SharedPreferences.Editor editor = preferences.edit();
				// Null clears the whole session file, including the stored user. clear() tells no
				// listener (before target SDK 30), so the user in memory is dropped here too.
				if (userToken == null) {
					editor.clear();
					SquarSession.user = null;
				} else {
					editor .putString(Constants.KEY_ACCESS_TOKEN, userToken.getAccessToken())
							.putString(Constants.KEY_TOKEN_TYPE, userToken.getType())
							.putLong(Constants.KEY_EXPIRES_IN, userToken.getExpiresIn())
							.putString(Constants.KEY_REFRESH_TOKEN, userToken.getRefreshToken());
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			        editor.apply();
		    	} else {
		    		editor.commit();
		    	}
			}
		}
	}

	public static SquarUser getUser() {
		synchronized (STATIC_LOCK) {
			return user;
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static void setUser(SquarUser user) {
		synchronized (STATIC_LOCK) {
			// Writes only when a different object is passed. The stored user lasts until a null
			// token clears the file.
			if (SquarSession.user != user) {
				SquarSession.user = user;
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(Constants.KEY_USER, HttpService.GSON.toJson(user));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			        editor.apply();
		    	} else {
		    		editor.commit();
		    	}
			}
		}
	}

	public static void logout() {
		// Two files are cleared: the session file through the null token, then the AppSettings
		// file through reset.
		setUserToken(null);
		appSettings.reset();
	}

	public static void logoutWithConfirmation(Activity activity, final Runnable onLogoutCallback) {
		// Returns without showing anything when no live activity can host the dialog.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		AlertDialog dialog = new AlertDialog.Builder(activity)
			.setMessage(R.string.logout_confirm)
			.setNegativeButton(R.string.logout_no, null)
			.setPositiveButton(R.string.logout_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SquarSession.logout();
					if (onLogoutCallback != null) {
						onLogoutCallback.run();
					}
				}
			}).create();
		// The activity is checked again just before the dialog goes to
		// LanguageUtils.showAndSupportBurmese for display.
		if (!activity.isFinishing()) {
			LanguageUtils.showAndSupportBurmese(dialog);
		}
	}

	public static AppSettings getAppSettings() {
		return appSettings;
	}

	/**
	 * KEY_USER is in the same file as the token keys, so clearing the file on a null token also
	 * drops the stored user.
	 */
	private static final class Constants {
		
		static final String PREF_NAME = "squar_session";
		
		static final String KEY_ACCESS_TOKEN = "access_token";
		static final String KEY_TOKEN_TYPE = "token_type";
		static final String KEY_EXPIRES_IN = "expires_in";
		static final String KEY_REFRESH_TOKEN = "refresh_token";
		
		static final String KEY_USER = "user";

	}
	
}
