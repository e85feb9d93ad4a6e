/*
 * Lets a host activity post a photo, share a status link or open the app-request dialog, holding
 * each action until the session has the needed login or publish permission. A public call stores
 * its data in the pending fields, records a PendingAction and goes through performFacebookAction,
 * which runs it now, asks for publish permission, or clicks a LoginButton created in code to start
 * login. Session callbacks and the button's user-info callback then call handlePendingAction,
 * which clears the marker and runs the stored action. The host activity receives session changes
 * and invited recipients by implementing the callback interfaces picked up in onAttach, and each
 * lifecycle call is forwarded to a UiLifecycleHelper.
 */
package com.jaldatec.game.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookServiceException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.LoginButton;
import com.facebook.widget.WebDialog;
import com.jaldatec.game.sdk.core.SquarSession;
import com.jaldatec.game.sdk.core.service.SquarGameService;
import com.jaldatec.game.sdk.core.service.http.SquarGameHttpService;
import com.jaldatec.game.sdk.utils.LanguageUtils;
import com.jaldatec.game.sdk.utils.Ln;
import com.jaldatec.game.sdk.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class FacebookAwareFragment extends Fragment {
	
	public static final String TAG = "FacebookAwareFragment";
	
	/**
	 * Only the pending action's enum name is saved under this key; the other pending fields are
	 * not written to the saved state.
	 */
	private static final String PENDING_ACTION_BUNDLE_KEY = "com.jaldatec.game.sdk.ShareFacebookFragment:PendingAction";
	
	/**
	 * Each argument holds a comma-separated permission list that onCreate splits, e.g.
	 * "basic_info,email" becomes two read permissions.
	 */
	private static final String ARGS_READ_PERMISSIONS = "fb_read_permissions";
	private static final String ARGS_PUBLISH_PERMISSIONS = "fb_publish_permissions";
	
	/**
	 * Used when arguments or their entries are missing; hasPublishPermission checks this publish
	 * value alone, whatever publishPermissions holds.
	 */
	private static final String DEFAULT_PUBLISH_PERMISSIONS = "publish_actions";
	private static final String DEFAULT_READ_PERMISSIONS = "basic_info,email";
	
    /**
     * The action handlePendingAction runs next; NONE means nothing is waiting.
     */
    private enum PendingAction {
        NONE,
        POST_PHOTO,
        POST_STATUS_UPDATE,
        SEND_REQUEST_DIALOG
    }
	
    private UiLifecycleHelper uiHelper;
    /**
     * statusCallback is the host activity, if it implements the interface, and gets each session
     * change after callback has handled it here.
     */
    private Session.StatusCallback statusCallback;
    private Session.StatusCallback callback;
    private LoginButton loginButton;
    private PendingAction pendingAction = PendingAction.NONE;
    private String pendingName;
    private String pendingCaption;
    private String pendingDescription;
    private String pendingPostUrl;
    private String pendingPhotoUrl;
    private Bitmap pendingPhoto;
    /**
     * Set in onCreate; when true, status updates use the native share dialog and may run without a
     * session.
     */
    private boolean canPresentShareDialog;
    
    private String pendingRequestTitle;
    private String pendingRequestMessage;
    
    private String readPermissions;
    private String publishPermissions;
    
    private FacebookRequestsSentListener facebookRequestsSentListener;
    
    public interface FacebookRequestsSentListener {
    	void onFacebookRequestsSent(List<String> recipientIds);
    }
    
    /**
     * Either string may be null; onCreate then falls back to the defaults.
     */
    public static FacebookAwareFragment newInstance(String readPermissions, String publishPermissions) {
    	FacebookAwareFragment fragment = new FacebookAwareFragment();
    	Bundle args = new Bundle();
    	args.putString(ARGS_READ_PERMISSIONS, readPermissions);
    	args.putString(ARGS_PUBLISH_PERMISSIONS, publishPermissions);
    	fragment.setArguments(args);
    	
    	return fragment;
    }
    
    public FacebookAwareFragment() {
    	// Built in the constructor so it exists before onCreate hands it to UiLifecycleHelper;
    	// this fragment's own handling runs before the host's callback.
    	callback = new Session.StatusCallback() {
    		
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				onSessionStateChange(session, state, exception);
				if (statusCallback != null) {
					statusCallback.call(session, state, exception);
				}
				
			}
		};
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The default applies both when there is no arguments Bundle and when it lacks the key,
		// e.g. a fragment made with the no-arg constructor reads "basic_info,email".
		readPermissions = getArguments() == null ? DEFAULT_READ_PERMISSIONS : getArguments().getString(
				ARGS_READ_PERMISSIONS);
		if (readPermissions == null) {
			readPermissions = DEFAULT_READ_PERMISSIONS;
		}
		
		publishPermissions = getArguments() == null ? DEFAULT_PUBLISH_PERMISSIONS : getArguments().getString(
				ARGS_PUBLISH_PERMISSIONS);
		if (publishPermissions == null) {
			publishPermissions = DEFAULT_PUBLISH_PERMISSIONS;
		}
		
        uiHelper = new UiLifecycleHelper(getActivity(), callback);
        uiHelper.onCreate(savedInstanceState);
        // The button is the login route: performFacebookAction clicks it when no session is open,
        // and setFragment makes its login result come back to this fragment's onActivityResult.
        loginButton = new LoginButton(getActivity());
        loginButton.setReadPermissions(readPermissions != null ? readPermissions.split(",") : null);
        loginButton.setFragment(this);
        // Once the logged-in user's info arrives, any action stored before login runs.
        loginButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
			
			@Override
			public void onUserInfoFetched(GraphUser user) {
				handlePendingAction();
				
			}
		});
        if (savedInstanceState != null) {
            String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
            // Restores the action waiting at save time; the name was written by
            // onSaveInstanceState, so it matches a constant.
            pendingAction = PendingAction.valueOf(name);
        }
        canPresentShareDialog = FacebookDialog.canPresentShareDialog(getActivity(), 
                FacebookDialog.ShareDialogFeature.SHARE_DIALOG);		
	}
	
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The host opts into callbacks only by implementing these interfaces; onDetach drops both
		// references.
		if (activity instanceof Session.StatusCallback) {
			statusCallback = (Session.StatusCallback) activity;
		}
		
		if (activity instanceof FacebookRequestsSentListener) {
			facebookRequestsSentListener = (FacebookRequestsSentListener) activity;
		}
	}
	
	public void onDetach() {
		super.onDetach();
		statusCallback = null;
		facebookRequestsSentListener = null;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		uiHelper.onStop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Logs 'install' and 'app activate' App Events.
        if (getActivity() != null) {
            AppEventsLogger.activateApp(getActivity());
        }
		uiHelper.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);

        outState.putString(PENDING_ACTION_BUNDLE_KEY, pendingAction.name());
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands login, permission and native dialog results to the SDK so the session and tracked
		// share dialog can finish.
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	
    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }
	
    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }	
    
    private boolean hasPublishPermission() {
        Session session = Session.getActiveSession();
        // True only when an active session's granted permissions include "publish_actions".
        return session != null && session.getPermissions().contains(DEFAULT_PUBLISH_PERMISSIONS);
    }   
    
    /**
     * This gets called on logging in or logging out on facebook 
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        // A cancelled or refused login or permission while an action waits shows a notice and
        // drops the action, so a later state change will not run it.
        if (pendingAction != PendingAction.NONE &&
                (exception instanceof FacebookOperationCanceledException ||
                    exception instanceof FacebookAuthorizationException)) {
        	AlertDialog dialog = new AlertDialog.Builder(getActivity())
        	.setTitle(R.string.facebook_cancelled)
        	.setMessage(R.string.facebook_permission_not_granted)
        	.setPositiveButton(android.R.string.ok, null).create();
        	
        	LanguageUtils.showAndSupportBurmese(dialog);
        	
        	pendingAction = PendingAction.NONE;
        } else if (state == SessionState.OPENED_TOKEN_UPDATED) {
            handlePendingAction();
        } else if (state == SessionState.OPENED) {
        	
        	handlePendingAction();
        }
    }   
    
    private void handlePendingAction() {
        // Clearing before running lets postPhoto or postStatusUpdate mark themselves pending again
        // when permission is still missing, and keeps a second callback from repeating a finished
        // action.
        PendingAction previouslyPendingAction = pendingAction;
        // These actions may re-set pendingAction if they are still pending, but we assume they
        // will succeed.
        pendingAction = PendingAction.NONE;

        switch (previouslyPendingAction) {
        case POST_PHOTO:
        	postPhoto();
        	break;
        case POST_STATUS_UPDATE:
        	postStatusUpdate();
        	break;
        case SEND_REQUEST_DIALOG:
        	handleShowRequestDialog();
            break;
        case NONE:
            break;
        }
    }    

    /**
     * Success shows a toast using the login button's context; an error dialog appears only while
     * the fragment is added and its activity not finishing, otherwise the error is dropped.
     */
    private void showPublishResult(GraphObject result, FacebookRequestError error) {
        if (error == null) {
        	ToastUtils.showShortToast(loginButton.getContext(), R.string.global_success);
        } else if( isAdded() && !getActivity().isFinishing()) {
        	AlertDialog dialog = new AlertDialog.Builder(getActivity())
        	.setTitle(getString(R.string.global_error))
        	.setMessage(error.getErrorMessage())
        	.setPositiveButton(android.R.string.ok, null)
        	.create();
        			
        	LanguageUtils.showAndSupportBurmese(dialog);        			
        }
    }    

    private void postPhoto() {
        // Without publish permission the photo stays in pendingPhoto and the action is marked
        // again, to run after a later session callback.
        if (hasPublishPermission()) {
            Request request = Request.newUploadPhotoRequest(Session.getActiveSession(), pendingPhoto, new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    showPublishResult(response.getGraphObject(), response.getError());
                    // The bitmap is released only on success, so a failed upload keeps it.
                    if (response.getError() == null)
                        pendingPhoto = null;
                }
            });
            request.executeAsync();
        } else {
            pendingAction = PendingAction.POST_PHOTO;
        }
    }	
    
    private void postStatusUpdate() {
    	// mobile native dialog, if available
        if (canPresentShareDialog) {    		
            // The dialog's outcome returns through onActivityResult, where uiHelper matches it to
            // this tracked call.
            FacebookDialog shareDialog = createShareDialogBuilder(getActivity()).build();
            uiHelper.trackPendingDialogCall(shareDialog.present());
        // otherwise via a Graph API status update request
        } else if (Session.getActiveSession() != null && hasPublishPermission()) {
        		
                // Only the description is posted here; name, caption, link and picture reach
                // Facebook only through the share dialog path.
                Request request = Request
                        .newStatusUpdateRequest(Session.getActiveSession(), pendingDescription, null, null,
                        		new Request.Callback() {
									
									@Override
									public void onCompleted(Response response) {
										showPublishResult(response.getGraphObject(), response.getError());
										
									}
								});
               request.executeAsync();
                
        } else {
        	pendingAction = PendingAction.POST_STATUS_UPDATE;
        }
    }    
    
    /**
     * Any pending field may be null; the builder gets the values from the last postStatusUpdate
     * call.
     */
    private FacebookDialog.ShareDialogBuilder createShareDialogBuilder(Activity activity) {
    	FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(activity)
    	.setName(pendingName)
    	.setCaption(pendingCaption)
    	.setDescription(pendingDescription)
    	.setPicture(pendingPhotoUrl)
    	.setLink(pendingPostUrl);
    	
    	return builder;
    }	
    
    /**
     * With an active session and a publish requirement, it runs at once if the permission is held,
     * or on an open session requests it and waits for OPENED_TOKEN_UPDATED. Otherwise it runs now
     * when allowNoSession is set or the session is open, and else clicks the login button.
     */
    private void performFacebookAction(PendingAction action, boolean allowNoSession, 
    		boolean requirePublishPermission) {
    	Session activeSession = Session.getActiveSession();
        if (activeSession != null) {
            pendingAction = action;
            if (requirePublishPermission) {
                if (hasPublishPermission()) {
                    // We can do the action right away.
                    handlePendingAction();
                    return;
                } else if (activeSession.isOpened()) {
                    // We need to get new permissions, then complete the action when we get called back.
                    activeSession.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, 
                    		publishPermissions != null ? publishPermissions.split(",") : null));
                    return;
                }
            }
        }
    	
        // Example: showRequestDialog passes false and false, so with no open session it clicks the
        // login button, and the OPENED callback later runs the request dialog.
        if (allowNoSession || (activeSession != null && activeSession.isOpened())) {
            pendingAction = action;
            handlePendingAction();
        } else {
            loginButton.performClick();
        }
    }    
    
    public void postPhoto(Bitmap photo) {
        pendingPhoto = photo;
        performFacebookAction(PendingAction.POST_PHOTO, canPresentShareDialog, true);
    }
    
    /**
     * lässt man allowNoSession false, wird automatisch noch nach login gefragt, falls
     * man gerade beim share nicht eingeloggt ist
     */
    public void postStatusUpdate(String name, String caption, String description, String photoUrl, String link) {
    	// Stored before the call because the action may only run after a login or permission
    	// callback.
    	pendingName = name;
    	pendingCaption = caption;
    	pendingDescription = description;
    	pendingPhotoUrl = photoUrl;
    	pendingPostUrl = link;
    	performFacebookAction(PendingAction.POST_STATUS_UPDATE, canPresentShareDialog, true);
    }
    
    /**
     * this will call the request dialog of FB. 
     */
    public void showRequestDialog(String title, String message) {
    	// Set here, before performFacebookAction, so the action is still pending when there is no
    	// session and login is started instead.
    	pendingAction = PendingAction.SEND_REQUEST_DIALOG;
    	pendingRequestTitle = title;
    	pendingRequestMessage = message;
    	performFacebookAction(pendingAction, false, false);
    	
    }
    
    private void handleShowRequestDialog() {
        // Show the request dialog
       final Activity activity = getActivity();
       // This can run from a late session callback, when the activity may be gone.
       if (activity == null || activity.isFinishing()) {
           return;
       }

       Bundle params = new Bundle();
       params.putString("title", pendingRequestTitle);
       params.putString("message", pendingRequestMessage);
       params.putBoolean("new_style_message", true);
       params.putString("new_style_message", "true");

       WebDialog requestsDialog = (
           new WebDialog.RequestsDialogBuilder(activity, Session.getActiveSession(), params))
               .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                   @Override
                   public void onComplete(Bundle values,
                       FacebookException error) {
                	   // Cleared on every outcome so a later session change does not reopen the
                	   // dialog.
                	   pendingAction = PendingAction.NONE;
                       if (error != null) {
                           if (error instanceof FacebookOperationCanceledException) {
                              // cancelled by the user, nothing to show
                           } else if (error instanceof FacebookServiceException) {
                        	   FacebookServiceException fbServiceException = (FacebookServiceException) error;
                        	   // A request error marked as not for the user counts as a silent
                        	   // cancel; other errors show a toast.
                        	   if (fbServiceException.getRequestError() != null 
                        			   && !fbServiceException.getRequestError().shouldNotifyUser()) {
                        		   // Request resulted in User Cancelled
                        		   return;
                        	   } else {
                        		   ToastUtils.showShortToast(activity, activity.getString(R.string.facebook_requets_error));
                        	   }
                           } else {
                              ToastUtils.showShortToast(activity, activity.getString(R.string.facebook_requets_error));
                           }
                       } else {
                           final String requestId = values.getString("request");
                           if (requestId != null) {
                        	   final List<String> recipients = new ArrayList<String>();
                        	   // Besides "request", the result holds one "to[i]" key per
                        	   // recipient, so the key count minus one is the recipient count;
                        	   // e.g. {request, to[0], to[1]} gives 2 and the loop reads to[0] and
                        	   // to[1].
                        	   int numberOfInvitedUsers = values.keySet().size() - 1;
                        	   if (numberOfInvitedUsers >= 0) {
                        		   for (int i = 0; i < numberOfInvitedUsers; i++) {
                        			   String key = "to[" + i + "]";
                        			   if (values.containsKey(key)) {
	                        			   recipients.add(values.getString(key));
                        			   }
                        		   }
                        		   if (facebookRequestsSentListener != null) {
                        			   facebookRequestsSentListener.onFacebookRequestsSent(recipients);
                        		   }
                        		   // we sent the requests. post an invitation to the server
                        		   new AsyncTask<Void, Void, Void>() {

									@Override
									protected Void doInBackground(Void... params) {
										SquarGameService squarGameService = new SquarGameHttpService();
										try {
											squarGameService.sharingTrackers(SquarSession.getUserToken(), SquarGameService.SharingType.invite,
													SquarGameService.SharingMedia.facebook, recipients);
										} catch (Exception e) {
											Ln.e(e);
										}
										return null;
									}                        			   
                        		   }.execute();
                        		   ToastUtils.showShortToast(activity, activity.getString(R.string.facebook_request_sent));
                        	   }
                        	   
                           }
                       }
                   }
               })
               .build();

       // Checked again because the activity may have started finishing while the dialog was built.
       if (!activity.isFinishing()) {
           requestsDialog.show();
       }	    	
    }
}
