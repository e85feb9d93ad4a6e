/*
 * Builds a toast with a custom layout, an icon loaded from a photo URL above two lines of text,
 * shown briefly at the top centre of the screen. Everything is set in the constructor, so callers
 * need only show it.
 */
package com.jaldatec.game.sdk;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldatec.game.sdk.utils.LanguageUtils;
import com.jaldatec.game.sdk.utils.PhotoUrlUtils;
import com.squareup.picasso.Picasso;

public class SquarToast extends Toast {

    private final TextView txtLine1;
    private final TextView txtLine2;
    private final ImageView imgIcon;

    public SquarToast(Context context, String icon, String line1, String line2) {
        super(context);

        View view = View.inflate(context, R.layout.toast_squar, null);

        // Handle burmese
        LanguageUtils.supportBurmese(view);

        imgIcon = (ImageView) view.findViewById(R.id.toast_icon);
        txtLine1 = (TextView) view.findViewById(R.id.toast_line1);
        txtLine2 = (TextView) view.findViewById(R.id.toast_line2);

        // Load resource
        Picasso.with(context).load(PhotoUrlUtils.getPhotoUrl(icon, PhotoUrlUtils.Size.s100)).resizeDimen(R.dimen.toast_icon_size, R.dimen.toast_icon_size).centerCrop().into(imgIcon);
        txtLine1.setText(line1);
        txtLine2.setText(line2);

        setView(view);
        setDuration(Toast.LENGTH_SHORT);
        // Zero offsets pin the toast to the top edge, centred horizontally.
        setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

}
