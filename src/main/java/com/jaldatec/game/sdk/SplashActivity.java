/*
 * Shows a full-screen splash for two seconds, then either opens the login screen or finishes at
 * once with RESULT_OK. Login opens only when the caller asks for it, which is the default, and no
 * session exists. The login result and data are then passed straight back to this activity's
 * caller. A signed-in user also gets a welcome toast with their avatar and name.
 */
package com.jaldatec.game.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.jaldatec.game.sdk.core.SquarSession;
import com.jaldatec.game.sdk.utils.ToastUtils;

public class SplashActivity extends BaseActivity {

    private static final int REQUEST_LOGIN = 0;

    /**
     * Delay in milliseconds before either delayed step runs.
     */
    private static final long DELAY_SPLASH = 2000L;

    /**
     * Posts the single delayed step, which onDestroy removes.
     */
    private Handler handler = new Handler();
    private boolean requireLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        // setContentView comes after requestWindowFeature because Android rejects window feature
        // requests once content has been added.
        setContentView(R.layout.activity_splash);

        // A missing intent and a missing extra both count as true.
        requireLogin = getIntent() == null ? true : getIntent().getBooleanExtra(SquarApp.EXTRA_REQUIRE_LOGIN, true);
        if (requireLogin && !SquarSession.isLoggedIn()) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Copies the incoming intent so that all its extras, such as tracking queries
                    // or link overrides, reach LoginActivity.
                    Intent intent = new Intent(getIntent());
                    intent.setClass(SplashActivity.this, LoginActivity.class);
                    startActivityForResult(intent, REQUEST_LOGIN);
                }
            }, DELAY_SPLASH);
        } else {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    SplashActivity.this.setResult(RESULT_OK);
                    finish();
                }
            }, DELAY_SPLASH);
        }
        
        if(SquarSession.isLoggedIn()){
            ToastUtils.showSquarToast(this, 
                    SquarSession.getUser().getAvatar(), getString(R.string.toast_welcome), SquarSession.getUser().getUsername(), Toast.LENGTH_LONG);
        }

    }

    @Override
    protected void onDestroy() {
        // A pending launch must not run on a destroyed splash; a new one posts its own.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Left empty, so Back does nothing while the splash waits.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_LOGIN: {
                // Passes the login result code and data through unchanged.
                setResult(resultCode, data);
                finish();
                break;
            }

            default:
                break;
        }
    }

}
