package com.jaldatec.game.sdk;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.jaldatec.game.sdk.core.service.tracking.SquarEasyTracker;
import com.jaldatec.game.sdk.utils.LanguageUtils;

public class BaseActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// The extra is read only at creation. The keyguard is dismissed only when the boolean
		// extra is explicitly true.
		if (getIntent() != null && getIntent().getExtras() != null) {
			if (getIntent().getExtras().getBoolean(SquarApp.EXTRA_DISMISS_KEYGUARD, false)) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			}
		}
	}
	
	/**
	 * This runs after a subclass's onCreate has set its content view, so Burmese support and the
	 * input mode apply to the inflated layout.
	 */
	@Override
	  protected void onPostCreate(Bundle savedInstanceState) {
	    super.onPostCreate(savedInstanceState);
	    if (isBurmeseSupported()) {
	    	LanguageUtils.supportBurmese(this);
	    }
	    setKeyboardBehavior();
	  }
	@Override
	protected void onStart() {
		super.onStart();
		
			
		SquarEasyTracker.getInstance().activityStart(this);
		
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		SquarEasyTracker.getInstance().activityStop(this);
	}
	
    /**
     * Subclasses return false to skip LanguageUtils.supportBurmese for their views.
     */
    public boolean isBurmeseSupported() {
    	return true;
    }
	
	/**
	 * Override this method in child activities if the keyboard should generally NOT be
	 * displayed, except a txt field is actually focused 
	 */
    public boolean hideKeyboardByDefault() {
    	return true;
    }
    
	/**
	 * By default, content of an activity is moved up if the keyboard pops up. <br/>
	 * Sometimes, this is not wanted, e.g. full screen menus. Thus, child activities 
	 * need to override this method. true: adjustPan <br/>
	 * 		false: adjustResize
	 */
    public boolean panKeyboardByDefault() {
    	return true;
    }
    
    /**
     * One state flag is OR-ed with one adjust flag. With the defaults the result is
     * SOFT_INPUT_STATE_ALWAYS_HIDDEN | SOFT_INPUT_ADJUST_PAN.
     */
    private void setKeyboardBehavior() {
    	if (hideKeyboardByDefault()) {
    		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
    				(panKeyboardByDefault() ? 
    						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN : 
    						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE));
    	} else {
    		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | 
    				(panKeyboardByDefault() ? 
    						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN : 
    						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE));
    	}
    }
	

}
