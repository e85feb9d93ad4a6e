/*
 * Keeps two referral counters and one referral flag in memory, mirrored from a private preferences
 * file named by Constants.PREF_NAME. The constructor loads them and then registers this object as
 * a change listener, so each later edit to that file reloads all three fields. Setters update the
 * field first and write only when the value differs; reset wipes the file and reloads the
 * defaults.
 */
package com.jaldatec.game.sdk.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.jaldatec.game.sdk.utils.Ln;

public class AppSettings implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private static final String TAG = "AppSettings";
    private final SharedPreferences preferences;

    /**
     * Cached copies of the stored values; the getters return these without reading the
     * preferences.
     */
    private int facebookReferralCount;
    private int facebookReferralGiftCount;
    private boolean gotFacebookReferralCampaignBefore;
    
    public AppSettings(Context context) {
        preferences = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_PRIVATE);
        loadPrefs(preferences);
        preferences.registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override
	protected void finalize() throws Throwable {
    	super.finalize();
    	preferences.unregisterOnSharedPreferenceChangeListener(this);
    }
    
    @Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    	Ln.d(TAG, "onSharedPreferenceChanged(): " + key);
        loadPrefs(prefs);
    }
	
	public void reset() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		commit(editor);
		// Reloaded here rather than left to the listener; apply has already put the cleared state
		// in memory, so the fields fall back to 0, 0 and false.
		loadPrefs(preferences);
	}
    
    /**
     * All three keys are read again whichever key changed; missing keys give 0, 0 and false.
     */
    private void loadPrefs(SharedPreferences prefs) {
    	facebookReferralCount = preferences.getInt(Constants.KEY_FACEBOOK_REFERRAL_COUNT, 0);
    	facebookReferralGiftCount = preferences.getInt(Constants.KEY_FACEBOOK_REFERRAL_GIFT_COUNT, 0);
    	gotFacebookReferralCampaignBefore = preferences.getBoolean(Constants.KEY_GOT_FACEBOOK_REFERRAL_CAMPAIGN_BEFORE, false);
    }

	public int getFacebookReferralCount() {
		return facebookReferralCount;
	}

	public void setFacebookReferralCount(int facebookReferralCount) {
		// An equal value skips the write, so setting the current count causes no disk write and no
		// listener callback.
		if (this.facebookReferralCount != facebookReferralCount) {
			this.facebookReferralCount = facebookReferralCount;
			updateInt(Constants.KEY_FACEBOOK_REFERRAL_COUNT, facebookReferralCount, true);
		}
	}

	public int getFacebookReferralGiftCount() {
		return facebookReferralGiftCount;
	}

	public void setFacebookReferralGiftCount(int facebookReferralGiftCount) {
		if (this.facebookReferralGiftCount != facebookReferralGiftCount) {
			this.facebookReferralGiftCount = facebookReferralGiftCount;
			updateInt(Constants.KEY_FACEBOOK_REFERRAL_GIFT_COUNT, facebookReferralGiftCount, true);
		}
	}
	
	private void updateInt(String key, int value, boolean commit) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		// With commit false the editor is dropped and the value never reaches the file; every
		// caller here passes true.
		if (commit) {
			commit(editor);
		}
	}
	
	private void updateBoolean(String key, boolean value, boolean commit) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		if (commit) {
			commit(editor);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void commit(SharedPreferences.Editor editor) {
    	// apply, from API level 9, updates memory at once and writes to disk in the background;
    	// older devices use the blocking commit.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	        editor.apply();
    	} else {
    		editor.commit();
    	}
	}

	public boolean isGotFacebookReferralCampaignBefore() {
		return gotFacebookReferralCampaignBefore;
	}

	public void setGotFacebookReferralCampaignBefore(boolean gotFacebookReferralCampaignBefore) {
		if (this.gotFacebookReferralCampaignBefore != gotFacebookReferralCampaignBefore) {
			this.gotFacebookReferralCampaignBefore = gotFacebookReferralCampaignBefore;
			updateBoolean(Constants.KEY_GOT_FACEBOOK_REFERRAL_CAMPAIGN_BEFORE, gotFacebookReferralCampaignBefore, true);
		}
	}
	
	/**
	 * These keys live in a file separate from the session file, so clearing the session leaves
	 * them for reset to clear.
	 */
	private static final class Constants {
		
		static final String PREF_NAME = "AppSettings";
		
		static final String KEY_FACEBOOK_REFERRAL_COUNT = "fbrc";
		static final String KEY_FACEBOOK_REFERRAL_GIFT_COUNT = "fbrgc";
		
		static final String KEY_GOT_FACEBOOK_REFERRAL_CAMPAIGN_BEFORE = "gfbrcb";
		
	}
	
}
