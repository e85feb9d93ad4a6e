/*
 * Shows a Facebook invite panel with a row of progress tiles, keeping a referral count and a gift
 * count in SquarSession's app settings. On start it draws the tiles from the stored referral
 * count, then fetches the "fb_invitation_referral" campaign in the background. Fetches happen at
 * most once a minute across all instances, because the last-check time is static. A successful
 * fetch updates the stored counts, reports a newly earned bonus, shows a congratulations dialog
 * unless the campaign expired, and redraws the tiles. Clicks go to an OnInviteListener host when
 * there is one; otherwise the fragment handles them itself.
 */
package com.jaldatec.game.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldatec.game.sdk.core.SquarSession;
import com.jaldatec.game.sdk.core.data.SquarCampaign;
import com.jaldatec.game.sdk.core.service.SquarGameService;
import com.jaldatec.game.sdk.core.service.http.SquarGameHttpService;
import com.jaldatec.game.sdk.utils.LanguageUtils;
import com.jaldatec.game.sdk.utils.Ln;
import com.jaldatec.game.sdk.view.DialogDarkenFragment;

public class InviteFragment extends FacebookAwareFragment {

    /**
     * Implemented by the hosting activity to take over the invite and how-to clicks and to hear of
     * newly earned referral bonuses.
     */
    public interface OnInviteListener {
        void onFacebookInviteClicked(View view);

        void onInviteHowToClicked(View view);

        void onEarnFacebookReferralBonus();
    }

    private static final String ARGS_PROGRESS_LENGTH = "progress_length";
    /**
     * Used when there are no arguments or no progress_length argument.
     */
    private static final int PROGRESS_DEFAULT = 10;
    private static final long CAMPAIGN_EXPIRATION = 60000L;
    /**
     * Static, so the one-minute throttle is shared by every InviteFragment in the process; it is
     * set only after a successful fetch.
     */
    private static long timestampLastCheckCampaign;

    /**
     * progressLength becomes both the number of tiles and the referrals needed per gift; it must
     * not be zero, since it is used as a divisor.
     */
    public static InviteFragment newInstance(int progressLength) {
        InviteFragment fragment = new InviteFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_PROGRESS_LENGTH, progressLength);
        fragment.setArguments(args);
        return fragment;
    }

    private View facebookBtn;
    private TextView inviteHowTo;
    private TextView inviteTitle;
    private LinearLayout inviteProgressContainer;
    private ImageView[] inviteProgressViews;

    private int progress;

    private int progressCount = PROGRESS_DEFAULT;
    private String pendingFacebookInviteTitle;
    private String pendingFacebookInviteMessage;

    private OnInviteListener onInviteListener;
    private AsyncTask taskGetInviteCampaign;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get progress length
        progressCount = getArguments() != null ? getArguments().getInt(ARGS_PROGRESS_LENGTH, PROGRESS_DEFAULT)
                : PROGRESS_DEFAULT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (taskGetInviteCampaign != null) {
            taskGetInviteCampaign.cancel(true);
            taskGetInviteCampaign = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The task is set here and cleared only in onDestroy, so the campaign is fetched at most
        // once per fragment instance.
        if (taskGetInviteCampaign == null) {
            taskGetInviteCampaign = new AsyncTask<Void, Void, SquarCampaign>() {
                @Override
                protected void onPreExecute() {
                    // The stored count is drawn first, so the tiles show the last known progress
                    // while the fetch runs.
                    setInviteProgressWithTotalCount(SquarSession.getAppSettings().getFacebookReferralCount());

                    // call server too often is bad
                    if (System.currentTimeMillis() < timestampLastCheckCampaign + CAMPAIGN_EXPIRATION) {
                        // Cancelling before doInBackground starts means onPostExecute is never
                        // called, so nothing is fetched or stored.
                        cancel(true);
                    }
                }

                @Override
                protected SquarCampaign doInBackground(Void... params) {
                    SquarGameService squarGameService = new SquarGameHttpService();
                    SquarCampaign campaignDetails = null;
                    // Any exception is caught and null is returned, which onPostExecute ignores.
                    try {
                        campaignDetails = squarGameService.getCampaignDetails(SquarSession.getUserToken(),
                                "fb_invitation_referral");
                    } catch (Exception e) {
                        Ln.e(e);
                    }
                    return campaignDetails;
                }

                @Override
                protected void onPostExecute(SquarCampaign result) {
                    if (result != null) {
                        // update check timestamp
                        timestampLastCheckCampaign = System.currentTimeMillis();

                        // store got campaign before
                        SquarSession.getAppSettings().setGotFacebookReferralCampaignBefore(true);

                        int conversedFacebookInvitationCount = result.getConversedFacebookInvitationCount();
                        // Integer division gives whole gifts earned: 23 converted invitations with
                        // 10 tiles give 2. Only a value above the stored gift count triggers the
                        // bonus, so each earned gift is reported once.
                        int giftShouldReceived = conversedFacebookInvitationCount / progressCount;
                        // check if campaign result is increased
                        if (giftShouldReceived > SquarSession.getAppSettings().getFacebookReferralGiftCount()) {
                            // check for campaign expired, if not expired then
                            // only callback to inform gift, and display
                            // congratulations
                            if (!result.isExpired()) {
                                // The listener is null when the host does not implement
                                // OnInviteListener or after onDetach; in that case only the dialog
                                // appears.
                                if (onInviteListener != null) {
                                    onInviteListener.onEarnFacebookReferralBonus();
                                }
                                // The dialog is shown only for an unexpired campaign, but the gift
                                // count below is saved either way, so an expired campaign's gift
                                // is still marked as received.
                                DialogDarkenFragment dialog = DialogDarkenFragment.newInstance(R.drawable.logo,
                                        getString(R.string.invite_referral_congratulations_title),
                                        getString(R.string.invite_referral_congratulations));
                                // The result may arrive while the game is stopped: committed
                                // allowing state loss, the dialog shows once the game returns.
                                getFragmentManager().beginTransaction().add(dialog, "congratulations")
                                        .commitAllowingStateLoss();
                            }

                            // store got so we don't get it again
                            SquarSession.getAppSettings().setFacebookReferralGiftCount(giftShouldReceived);
                        }

                        // update result
                        if (conversedFacebookInvitationCount > SquarSession.getAppSettings()
                                .getFacebookReferralCount()) {
                            // The stored count only grows, so a lower server value never moves the
                            // tiles back.
                            SquarSession.getAppSettings().setFacebookReferralCount(conversedFacebookInvitationCount);
                        }

                        // setup progress
                        setInviteProgressWithTotalCount(SquarSession.getAppSettings().getFacebookReferralCount());
                        // The panel is shown after any successful fetch, even one that changed
                        // nothing.
                        showInviteProgress();
                    }
                }

            }.execute();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Hosts that do not implement the interface leave the listener null and get the fragment's
        // own click handling.
        if (activity instanceof OnInviteListener) {
            onInviteListener = (OnInviteListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onInviteListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.invite_panel, container, false);

        return LanguageUtils.supportBurmese(rootView);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        inviteTitle = (TextView) view.findViewById(R.id.invite_title);
        inviteProgressContainer = (LinearLayout) view.findViewById(R.id.invite_progress);
        facebookBtn = view.findViewById(R.id.invite_facebook);
        facebookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onInviteListener != null) {
                    onInviteListener.onFacebookInviteClicked(v);
                } else {
                    // Falls back to showRequestDialog with whatever setFacebookInviteContent
                    // stored, which is null if it was never called.
                    if (isAdded() && !getActivity().isFinishing()) {
                        showRequestDialog(pendingFacebookInviteTitle, pendingFacebookInviteMessage);
                    }
                }
            }
        });

        inviteHowTo = (TextView) view.findViewById(R.id.invite_howto);
        // The layout's how-to text is reparsed as HTML so its markup renders.
        inviteHowTo.setText(Html.fromHtml(String.valueOf(inviteHowTo.getText())));
        View.OnClickListener howtoClickedListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onInviteListener != null) {
                    onInviteListener.onInviteHowToClicked(v);
                } else {
                    if (isAdded() && !getActivity().isFinishing()) {
                        DialogDarkenFragment dialog = DialogDarkenFragment.newInstance(R.drawable.logo,
                                getString(R.string.invite_referral_howto_title),
                                getString(R.string.invite_referral_howto));
                        dialog.show(getFragmentManager(), "howto");
                    }
                }
            }
        };
        inviteHowTo.setOnClickListener(howtoClickedListener);
        // The tile row opens the same how-to as the text.
        inviteProgressContainer.setOnClickListener(howtoClickedListener);

        // add progress tiles, left to right
        Context context = view.getContext();
        // Adds one inactive tile per progress step, each sized to its image, with the same
        // dimension resource used for all four margins.
        inviteProgressViews = new ImageView[progressCount];
        for (int i = 0; i < progressCount; i++) {
            inviteProgressViews[i] = new ImageView(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            int margin = context.getResources().getDimensionPixelSize(R.dimen.invite_progress_margin);
            layoutParams.setMargins(margin, margin, margin, margin);
            inviteProgressViews[i].setLayoutParams(layoutParams);
            inviteProgressViews[i].setImageResource(R.drawable.invite_progress_inactive_tile);
            inviteProgressContainer.addView(inviteProgressViews[i]);
        }
    }

    /**
     * Only stores the content; it is used when the invite button is clicked with no listener
     * attached.
     */
    public void setFacebookInviteContent(String title, String message) {
        pendingFacebookInviteTitle = title;
        pendingFacebookInviteMessage = message;
    }

    /**
     * These show and hide calls need onViewCreated to have run, since the views are assigned
     * there.
     */
    public void hideInviteProgress() {
        inviteProgressContainer.setVisibility(View.GONE);
    }

    public void showInviteProgress() {
        inviteProgressContainer.setVisibility(View.VISIBLE);
    }

    public void hideHowToText() {
        inviteHowTo.setVisibility(View.GONE);
    }

    public void showHowToText() {
        inviteHowTo.setVisibility(View.VISIBLE);
    }

    /**
     * Maps a running total onto the tiles: a non-zero exact multiple lights every tile, and
     * anything else lights the remainder. With 10 tiles, 23 lights 3, 20 lights 10, and 0 lights
     * none.
     */
    public void setInviteProgressWithTotalCount(int referralCount) {
        int progress = referralCount % progressCount;
        if (progress == 0 && referralCount > 0) {
            // when it's equal to progress count, then full tile
            setInviteProgress(progressCount);
        } else {
            // when it's less, then progress of it.
            setInviteProgress(progress);
        }
    }

    /**
     * Lights the first progress tiles and turns the rest inactive, so a lower value clears earlier
     * active tiles.
     */
    public void setInviteProgress(int progress) {
        // Values above the tile count light every tile; zero or less lights none.
        this.progress = progress;
        for (int i = 0; i < inviteProgressViews.length; i++) {
            inviteProgressViews[i].setImageResource(i < progress ? R.drawable.invite_progress_active_tile
                    : R.drawable.invite_progress_inactive_tile);
        }
    }
}
