/*
 * Shows a share panel with three targets: a community post, Facebook and the system share sheet.
 * It holds the content for each target until its button is clicked. The host fills the pending
 * fields through the three setters. If the attached activity implements OnShareClickedListener,
 * every click goes to that listener and the pending content is ignored; otherwise the click runs
 * the built-in action with the pending values, provided the fragment is still attached and its
 * activity is not finishing. shareToMySocial may take a screenshot first and posts on a background
 * task with the session's user token.
 */
package com.jaldatec.game.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaldatec.game.sdk.core.SquarSession;
import com.jaldatec.game.sdk.core.service.SquarGameService;
import com.jaldatec.game.sdk.core.service.http.SquarGameHttpService;
import com.jaldatec.game.sdk.utils.DeviceUtils;
import com.jaldatec.game.sdk.utils.IntentUtils;
import com.jaldatec.game.sdk.utils.LanguageUtils;
import com.jaldatec.game.sdk.utils.Ln;
import com.jaldatec.game.sdk.utils.ToastUtils;
import com.jaldatec.game.sdk.utils.UserAwareAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

public class ShareFragment extends FacebookAwareFragment {
    
    /**
     * Set in onAttach only when the activity implements the interface and cleared in onDetach;
     * while it is null, clicks fall back to the built-in actions.
     */
    private OnShareClickedListener onShareClickedListener;

    /**
     * Pending content stays null until the matching setter runs, so a click before that shares
     * null values.
     */
    private String pendingFbTitle, pendingFbDescription, pendingFbPreviewPhotoUrl, pendingFbLink;
    private String pendingMySocialCommunityId, pendingMySocialText;
    private boolean pendingMySocialTakeScreenshotFromActivity;
    private File pendingMySocialPhotoFile;
    private String pendingOthersTitle, pendingOthersMessage;

    private TextView shareDialogTitle;
    
    // Services
    private SquarGameService squarGameService;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        squarGameService = new SquarGameHttpService();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.share_panel, container, false);

        v.findViewById(R.id.share_mysocial).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (onShareClickedListener != null) {
                    onShareClickedListener.onShareToMySocialClicked(v);
                } else if (isAdded() && !getActivity().isFinishing()) {
                    shareToMySocial(getActivity(),
                                    pendingMySocialCommunityId,
                                    pendingMySocialText,
                                    pendingMySocialPhotoFile,
                                    pendingMySocialTakeScreenshotFromActivity);
                }
            }
        });
        
        v.findViewById(R.id.share_facebook).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (onShareClickedListener != null) {
                    onShareClickedListener.onShareToFacebookClicked(v);
                } else if (isAdded() && !getActivity().isFinishing()) {
                    // Uses the values from setFacebookShareContent; the second argument is always
                    // null here.
                    postStatusUpdate(pendingFbTitle, null, pendingFbDescription, pendingFbPreviewPhotoUrl, pendingFbLink);
                }
            }
        });
        
        v.findViewById(R.id.share_others).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (onShareClickedListener != null) {
                    onShareClickedListener.onShareToOthersClicked(v);
                } else if (isAdded() && !getActivity().isFinishing()) {
                    IntentUtils.share(getActivity(), pendingOthersTitle, pendingOthersMessage);
                }
            }
        });

        // Kept so that setShareDialogTitle can change the text later.
        shareDialogTitle = (TextView) v.findViewById(R.id.share_title);

        return LanguageUtils.supportBurmese(v);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnShareClickedListener) {
            onShareClickedListener = (OnShareClickedListener)activity;
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        onShareClickedListener = null;
    }

    public void setShareDialogTitle(CharSequence shareDialogTitle) {
        // The title view exists only after onCreateView, so a call before that does nothing and
        // the text is not kept for later.
        if (this.shareDialogTitle != null) {
            this.shareDialogTitle.setText(shareDialogTitle);
        }
    }
    
    public void setFacebookShareContent(String title,
                                        String description,
                                        String previewPhotoUrl,
                                        String link) {
        this.pendingFbTitle = title;
        this.pendingFbDescription = description;
        this.pendingFbPreviewPhotoUrl = previewPhotoUrl;
        this.pendingFbLink = link;
    }

    public void setMySocialShareContent(String communityId,
                                        String text,
                                        File photoFile,
                                        boolean takeScreenshotFromActivity) {
        this.pendingMySocialCommunityId = communityId;
        this.pendingMySocialText = text;
        this.pendingMySocialPhotoFile = photoFile;
        this.pendingMySocialTakeScreenshotFromActivity = takeScreenshotFromActivity;
    }
    
    public void setOthersShareContent(String title,
                                      String message) {
        this.pendingOthersTitle = title;
        this.pendingOthersMessage = message;
    }
    
    
    /**
     * Posts text and an optional image to the given community. An explicit photoFile always wins;
     * otherwise includeScreenshot captures the activity window into the cache as screenshot.jpg,
     * and with neither the post has no file. Example: photoFile null and includeScreenshot true
     * give a fresh screenshot that is deleted once the task ends.
     */
    public void shareToMySocial(Activity activity,
                                final String communityId,
                                final String text,
                                final File photoFile,
                                final boolean includeScreenshot) {
        
        final File file;
        if (photoFile != null) {
            file = photoFile;
        } else if (includeScreenshot) {
            file = new File(activity.getCacheDir(), "screenshot.jpg");
        } else {
            file = null;
        }
        
        // Only this path writes a file, so a caller's photoFile is never overwritten.
        if (includeScreenshot && photoFile == null) {
            try {
                Bitmap bitmap = DeviceUtils.captureScreen(activity.getWindow().getDecorView());
                FileOutputStream out = new FileOutputStream(file);
                try {
                    // Compresses to JPEG at quality 90; the finally block closes the stream even
                    // if compression throws.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                Ln.w(e);
                ToastUtils.showShortToast(activity, R.string.take_screenshot_failed);
                return;
            }
        }
        
        // Launch task
        new UserAwareAsyncTask<Void>(activity, 
                getString(R.string.posting_to_squar),
                getString(R.string.posted_to_squar),
                getString(R.string.take_screenshot_failed)) {
            @Override
            public Void call() throws Exception {
                // Runs off the main thread, and the token is read from the session when the post
                // is sent, not when the click happened.
                squarGameService.postToCommunity(SquarSession.getUserToken(), communityId, text, file);
                return null;
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // Deletes only the screenshot this method created, after success or failure alike;
                // a caller's photoFile is left alone.
                if (photoFile == null && includeScreenshot && file != null) {
                    file.delete();
                }
            }
        }.execute();
    }

    /**
     * A host activity implements this to take over all three buttons.
     */
    public interface OnShareClickedListener {
        void onShareToMySocialClicked(View v);
        void onShareToFacebookClicked(View v);
        void onShareToOthersClicked(View v);
    }
}
