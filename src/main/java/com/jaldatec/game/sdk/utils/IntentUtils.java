package com.jaldatec.game.sdk.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jaldatec.game.sdk.R;

import java.io.Serializable;

/**
 * Intent Utility
 * 
 */
public final class IntentUtils {

    private IntentUtils() {
    }

    /**
     * Finish the activity and return the result
     * 
     * @param activity
     * @param resultCode
     * @param data
     * @param extrasKeyValuePairs Key-Value pair
     */
    public final static void finish(Activity activity, int resultCode, Uri data,
            Serializable... extrasKeyValuePairs) {
        // An odd count is rejected before anything is added, so every key has a value. A null
        // varargs array is allowed and gives a result intent with no extras.
        if (extrasKeyValuePairs != null && extrasKeyValuePairs.length % 2 == 1) {
            throw new IllegalArgumentException(
                    "extrasKeyValuePairs must contains 2x elements");
        }
        Bundle bundle = new Bundle();
        if (extrasKeyValuePairs != null) {
            for (int i = 0; i < (extrasKeyValuePairs.length - 1); i += 2) {
                // Keys are taken through toString(), so any Serializable works as a key. A null
                // key element throws NullPointerException here.
                bundle.putSerializable(extrasKeyValuePairs[i].toString(),
                        extrasKeyValuePairs[i + 1]);
            }
        }
        
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setData(data);
        // The result has to be set before finish() so the calling activity receives it.
        activity.setResult(resultCode, intent);
        activity.finish();
    }

    /**
     * Share the text via other application
     * @param activity
     * @param subject
     *            subject the text to be shared, usually used as email subject(if route via email)
     * @param text the content of the text to be shared, usually used as email content(if route via email)
     */
    public final static void share(Activity activity, String subject, String text) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra (android.content.Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            // The chooser lets the user pick the target app. If nothing can handle ACTION_SEND, a
            // short toast is shown instead of letting the exception escape.
            activity.startActivity(Intent.createChooser(sharingIntent, activity
                    .getString(R.string.share_to)));
        } catch (ActivityNotFoundException ex) {
            ToastUtils.showShortToast(activity, activity
                    .getString(R.string.share_no_apps_available));
        }
    }
    
}
