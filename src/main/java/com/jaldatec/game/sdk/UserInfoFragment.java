/*
 * Shows the signed-in user's avatar and username and forwards logout clicks to the host activity.
 * The session user is read once in onViewCreated, so the view reflects the session at that moment.
 * The host must implement OnLogoutClickedListener, or attaching fails.
 */
package com.jaldatec.game.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaldatec.game.sdk.core.SquarSession;
import com.jaldatec.game.sdk.core.data.SquarUser;
import com.jaldatec.game.sdk.utils.LanguageUtils;
import com.jaldatec.game.sdk.utils.PhotoUrlUtils;
import com.squareup.picasso.Picasso;

/**
 * Only displays current user information and provide a logout button.
 */
public class UserInfoFragment extends Fragment {

    private ImageView mAvatar;
    private TextView mUsername;
    private OnLogoutClickedListener mOnLogoutClickedListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_info, container, false);
        return LanguageUtils.supportBurmese(v);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // UI
        mAvatar = (ImageView) view.findViewById(R.id.user_info_avatar);
        mUsername = (TextView) view.findViewById(R.id.user_info_username);
        
        // Data
        final SquarUser user = SquarSession.getUser();
        
        Picasso.with(view.getContext())
               .load(user == null ? null : PhotoUrlUtils.getPhotoUrl(user.getAvatar(), PhotoUrlUtils.Size.s100))
               .resizeDimen(R.dimen.avatar_small_size, R.dimen.avatar_small_size)
               .centerCrop()
               .placeholder(R.drawable.default_avatar)
               .error(R.drawable.default_avatar)
               .into(mAvatar);
        // Shows empty text rather than null when no user is signed in.
        mUsername.setText(user == null ? "" : user.getUsername());
        
        view.findViewById(R.id.user_info_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null only after onDetach, so a late click is ignored.
                if (mOnLogoutClickedListener != null) {
                    mOnLogoutClickedListener.onLogoutClicked(v);
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Unlike ShareFragment, the listener is mandatory: any other host throws at attach time,
        // with a message naming both classes.
        if (!(activity instanceof OnLogoutClickedListener)) {
            throw new RuntimeException(activity.getClass().getName() + " must implement " + OnLogoutClickedListener.class.getName());
        } else {
            mOnLogoutClickedListener = (OnLogoutClickedListener)activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mOnLogoutClickedListener = null;
    }

    public interface OnLogoutClickedListener {
        void onLogoutClicked(View v);
    }

}
