/*
 * Holds the intent extra keys that the SDK activities share. Each key is prefixed with the package
 * name so it can't collide with other extras in the same intent.
 */
package com.jaldatec.game.sdk;

import android.app.Application;

public class SquarApp extends Application {

    public static final String PACKAGE_NAME = "com.jaldatec.game.sdk";

    /**
     * Intent extra asking the SDK to dismiss the keyguard
     */
    public static final String EXTRA_DISMISS_KEYGUARD = PACKAGE_NAME + ".dismiss_keyguard";

    /**
     * The SquarUserToken that RegisterActivity returns on success.
     */
    public static final String EXTRA_TOKEN = PACKAGE_NAME + ".user_token";

    /**
     * SquarUser, intent extra
     */
    public static final String EXTRA_USER = PACKAGE_NAME + ".user";

    /**
     * String, intent extra, to forgot password link
     */
    public static final String EXTRA_OVERRIDE_FORGOT_PASSWORD_LINK = PACKAGE_NAME + ".forgot_password_link";
    
    /**
     * String, intent extra, to facebook login link
     */
    public static final String EXTRA_OVERRIDE_FACEBOOK_LOGIN_LINK = PACKAGE_NAME + ".facebook_login_link";

    /**
     * Parcelable[] of SquarTrackingReportQuery
     */
    public static final String EXTRA_TRACKING_REPORT_QUERIES = PACKAGE_NAME + ".tracking_report_queries";
    
    /**
     * ArrayList of SquarTrackingEvent objects
     */
    public static final String EXTRA_TRACKING_EVENTS = PACKAGE_NAME + ".tracking_events";

    /**
     * A boolean read by SplashActivity; when absent it counts as true, so the login screen appears
     * unless a session exists.
     */
    public static final String EXTRA_REQUIRE_LOGIN = PACKAGE_NAME + ".require_login";
}
