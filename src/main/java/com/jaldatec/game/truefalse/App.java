/*
 * Application object that records itself as the process-wide instance. In onCreate it builds the
 * preference manager and starts crash reporting and the SDK session. It also offers helpers for
 * image URLs and for writing or deleting the private progress file.
 */
package com.jaldatec.game.truefalse;

import android.app.Application;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.jaldatec.app.preference.PreferenceManager;
import com.jaldatec.game.sdk.core.SquarSession;
import com.jaldatec.game.sdk.core.service.http.ProductionServiceConfiguration;
import com.jaldatec.game.sdk.utils.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.File;

public class App extends Application {
	private static volatile App sInstance;
	private static Object sLock = new Object();

	private PreferenceManager mPrefManager;
	
	/**
	 * The instance is published from the constructor, so getInstance works before onCreate. Until
	 * onCreate runs, however, getPreferenceManager returns null.
	 */
	public App() {
		super();
		synchronized (sLock) {
			sInstance = this;
		}
	}

	public PreferenceManager getPreferenceManager() {
		return mPrefManager;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mPrefManager = new PreferenceManager(this.getApplicationContext());
		
		Crashlytics.start(this);
		SquarSession.init(
				this, 
				new ProductionServiceConfiguration(
						"YOUR_GAME_KEY",
						"YOUR_GAME_SECRET_KEY"
				));
		

	}
	
	public static App getInstance() {
		return sInstance;
	}
	
	/**
	 * For example, a url ending in "/img/{size}" with size 120 becomes "/img/120". Without the
	 * placeholder, the result is the url plus "/120.jpg". Only the first placeholder is replaced.
	 */
	public static String getImageUrlBySize(String url,
            int size) {
		if(url==null)
			return null;
		
		String newUrl;
		
		if(url.contains("{size}")) {
			newUrl = url.replaceFirst("\\{size\\}", String.valueOf(size));
		} else {
			newUrl = url.concat(String.format("/%s.jpg", size));
		}
		
		return newUrl;
	}
	
	
	
	public void restoreProgress(int stageLock, int stageCurrent) {
		
		Log.d("restoreProgress","called");
		try {
			// Writes three lines: lock, current, then lock again. For example, (5, 3) writes
			// "5\n3\n5\n". Any error is only logged.
			StreamUtils.copyStream(new ByteArrayInputStream(String.format("%d\n%d\n%d\n", stageLock, stageCurrent, stageLock).getBytes()), openFileOutput("myprefs.txt", MODE_PRIVATE));
			Log.d("restoreProgress","restored");
		} catch(Exception e) {
			Log.w("restoreProgress", e);
		}
	}
	
	public void resetProgress() {
		
		
		Log.d("resetProgress","called");

		try {
			File outFile = new File(getFilesDir(), "myprefs.txt");
			// delete() returns false when the file does not exist, and that is logged rather than
			// treated as an error.
			if( outFile.delete()) {
				Log.d("resetProgress","deleted!");
			} else {
				Log.d("resetProgress","not existed!");

			}
		} catch (Exception e) {
			Log.w("resetProgress", e);
		}
	}

}
