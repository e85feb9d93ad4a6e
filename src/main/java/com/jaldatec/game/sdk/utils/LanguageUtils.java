package com.jaldatec.game.sdk.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Language Utility
 * 
 */
public class LanguageUtils {

    /**
     * Support Burmese language for all TextView, EditText, CheckBox,
     * RadioButton of the activity. Walks the whole view tree, so use it
     * only where needed.
     * 
     * @param activity
     * @return the decor view of the activity
     */
    public static View supportBurmese(Activity activity) {
        // Starting from the decor view covers every view in the window.
        return supportBurmese(activity, activity.getWindow().getDecorView());
    }
    
    /**
     * Support Burmese language for a view
     * @param view
     * @return the view
     */
    public static View supportBurmese(View view) {
        if(view != null) {
            return supportBurmese(view.getContext(), view);
        } else {
            return view;
        }
    }
    
    /**
     * Support Burmese language for all TextView of views which are children of the view gotten.
     * Walks the whole view tree, so use it only where needed.
     * @param context
     * @param view
     * @return the view
     */
    public static View supportBurmese(Context context, View view) {
        // With a null context nothing changes and the view is returned as is.
        if (context != null) {
            // ViewGroups are checked first and recursed into. EditText, Button, CheckBox and
            // RadioButton subclass TextView and are reached through the second branch. Other leaf
            // views are ignored.
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View v = ((ViewGroup) view).getChildAt(i);
                    supportBurmese(context, v);
                }
            } else if (view instanceof TextView) {
                ((TextView) view).setTypeface(getBurmeseTypeface(context));
            }
        }
        return view;
    }
    
    private static Typeface getBurmeseTypeface(Context context) {
        // A new Typeface is loaded from the assets for every TextView visited.
        return Typeface.createFromAsset(context.getAssets(), "fonts/zawgyi_one.ttf");
    }
    
    /**
     * Show the dialog with Burmese font support and return it
     * 
     * @param dialog
     * @return the dialog
     */
    public static Dialog showAndSupportBurmese(Dialog dialog) {
        if (dialog != null) {
            // The dialog is shown first so its window views exist before the walk. findViewById
            // returns null for ids the layout lacks, and supportBurmese(View) ignores null.
            // Exceptions are logged so the dialog stays shown.
            dialog.show();
            try {
                supportBurmese(dialog.getWindow().getDecorView());
                supportBurmese(dialog.findViewById(android.R.id.title));
                supportBurmese(dialog.findViewById(android.R.id.message));
                supportBurmese(dialog.findViewById(android.R.id.button1));
                supportBurmese(dialog.findViewById(android.R.id.button2));
                supportBurmese(dialog.findViewById(android.R.id.button3));
            } catch (Exception e) {
                Ln.e(e);
            }
        }
        return dialog;
    }
}
