/*
 * Hosts a Gideros OpenGL game inside an Android activity and connects it to Squar sign-in,
 * Facebook and Twitter sharing. Lifecycle, touch and key events go to GiderosApplication. Lua
 * reaches Java through JVBridge callbacks, which are registered by name in onCreate. A Lua share
 * request sets mNeedCapture, mAction and currentStage. The next onDrawFrame on the GL thread reads
 * the framebuffer into a Bitmap and hands it to the UI thread; onBitmapCaptured saves it as a JPEG
 * and starts the post that mAction selects. Squar sign-in returns through onActivityResult and
 * restores progress from two tracking reports. Twitter login returns through onNewIntent.
 */
package com.quanolor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLSurfaceView.Renderer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.NewPermissionsRequest;
import com.facebook.SessionState;
import com.quanolor.android.player.GiderosApplication;
import com.quanolor.android.player.WeakActivityHolder;
import com.quanolor.android.plugins.jvbridge.JVBridge;
import com.quanolor.android.plugins.jvbridge.JVBridgeCallback;
import com.quanolor.android.plugins.jvbridge.JVBridgeParams;
import com.jaldatec.app.util.DialogUtils;
import com.jaldatec.app.util.TwitterUtil;
import com.jaldatec.app.util.ViewUtils;
import com.jaldatec.game.sdk.InviteFragment;
import com.jaldatec.game.sdk.LoginActivity;
import com.jaldatec.game.sdk.SquarApp;
import com.jaldatec.game.sdk.core.SquarSession;
import com.jaldatec.game.sdk.core.data.SquarTrackingEvent;
import com.jaldatec.game.sdk.core.data.SquarUser;
import com.jaldatec.game.sdk.core.service.SquarGameService;
import com.jaldatec.game.sdk.core.service.http.SquarGameHttpService;
import com.jaldatec.game.sdk.core.service.tracking.SquarEasyTracker;
import com.jaldatec.game.sdk.core.service.tracking.SquarTrackingReportQuery;
import com.jaldatec.game.sdk.core.service.tracking.SquarTrackingReportQuery.FieldName;
import com.jaldatec.game.sdk.core.service.tracking.SquarTrackingReportQuery.Filter;
import com.jaldatec.game.sdk.core.service.tracking.SquarTrackingReportQuery.OrderBy;
import com.jaldatec.game.sdk.utils.UserAwareAsyncTask;
import com.jaldatec.game.truefalse.App;
import com.jaldatec.game.truefalse.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TrueFalseActivity extends FragmentActivity implements OnTouchListener {

	/**
	 * mHasFocus and mPlaying gate GiderosApplication onPause and onResume so each is called once
	 * per cycle. The game resumes only when the window has focus and the activity is resumed,
	 * whichever of the two comes last.
	 */
	private boolean mHasFocus = false;
	private boolean mPlaying = false;
	private final JVBridge mJVBridge = JVBridge.getInstance();
	/**
	 * Names the share in progress: 0 for none, or one of the ACTION_ constants below. The Lua
	 * share callbacks set it; onBitmapCaptured and onNewIntent read it. The end of each posting
	 * path sets it back to 0, and so does a failed screenshot save.
	 */
	private int mAction = 0;
	private static final int ACTION_SQUAR = 1;
	private static final int ACTION_FACEBOOK = 2;
	private static final int ACTION_TWITTER = 3;
	/**
	 * Request code for LoginActivity, started by mSignInCallback and matched in onActivityResult.
	 */
	public static final int REQUEST_SIGN_IN = 1;
	/**
	 * Requested when the open Facebook session lacks it; hasPublishPermission checks the same
	 * string.
	 */
	public static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	/**
	 * Path below the external storage root, used by getStorage when external media is mounted;
	 * STORAGE_ROOT_INTERNAL is the getDir name used otherwise.
	 */
	public static final String STORAGE_ROOT_EXTERNAL = "Android/data/com.jaldatec.game.truefalse/cache";
	public static final String STORAGE_ROOT_INTERNAL = "cache";
	/**
	 * A share request is accepted only when no capture is pending and at least 3000 ms have passed
	 * since the last accepted one. For example, if one is accepted at t=10000, a request at 12500
	 * is dropped and one at 13000 is accepted.
	 */
	private long mLastNeedCaptureTimestamp;
	/**
	 * Set by the Lua share callbacks and cleared by the renderer on the GL thread after it has
	 * read one frame.
	 */
	private boolean mNeedCapture;
	/**
	 * mTwitterCaption and mScreenShotFile are set in onBitmapCaptured before any Twitter task
	 * starts. TwitterUpdateStatusTask reads them in the background, because it receives no
	 * parameters.
	 */
	private String mTwitterCaption;
	private File mScreenShotFile;
	private View mLoginInformation;
	private InviteFragment inviteFragment;
	/**
	 * Surface size recorded in onSurfaceChanged; it sets the area glReadPixels copies.
	 */
	private int mWidth, mHeight;

	/**** Android Activity and View management functions *********/

	@Override
	protected void onPause() {
		// Pauses only if the game was started, so a pause that follows no resume does not reach
		// Gideros.
		if (mPlaying) {
			GiderosApplication.getInstance().onPause();
			if (mGLView != null)
				mGLView.onPause();
			mPlaying = false;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Before the window has focus this does nothing; onWindowFocusChanged then starts the game
		// when focus arrives.
		if (mHasFocus && !mPlaying) {
			GiderosApplication.getInstance().onResume();
			if (mGLView != null)
				mGLView.onResume();
			mPlaying = true;
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		GiderosApplication app = GiderosApplication.getInstance();
		if (app != null)
			app.onLowMemory();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result reaches Gideros and any active Facebook session whatever its request code;
		// the Squar switch below then looks at its own code.
		GiderosApplication.getInstance().onActivityResult(requestCode, resultCode, data);

		// For Facebook login
		if (Session.getActiveSession() != null)
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		
		// For Squar login
		switch (requestCode) {
		case REQUEST_SIGN_IN:
			// A cancelled login, or one that returns no data, changes nothing.
			if (resultCode == Activity.RESULT_OK && data != null) {
				// Progress is reset before the query runs; on success, restoreProgress then sets
				// it from the fetched values.
				App.getInstance().resetProgress();
				final SquarUser user = (SquarUser) data.getSerializableExtra(SquarApp.EXTRA_USER);
				// Retrieve reach_level_progress and pass_stage_progress from tracking report
				// and update UI with user's progress.
				new UserAwareAsyncTask<List<SquarTrackingEvent>>(TrueFalseActivity.this, getString(R.string.connecting_to_squar), null, getString(R.string.login_fail)) {
					@Override
					public List<SquarTrackingEvent> call() throws Exception {
						SquarGameHttpService squarGameHttpService = new SquarGameHttpService();
						// Each query asks for one engagement event, the one with the highest
						// label, first for the pass_stage interaction and then for reach_level.
						List<SquarTrackingEvent> list = squarGameHttpService.getTrackingReport(
								SquarSession.getUserToken(),
								new SquarTrackingReportQuery.Builder()
									.filter(Filter.equal(FieldName.category, "engagement"))
									.filter(Filter.equal(FieldName.interaction, "pass_stage"))
									.limit(1)
									.order(OrderBy.descend(FieldName.label))
									.build());
						// A null stands in for a missing pass_stage event, so the reach_level event
						// that follows always sits at index 1.
						if (list.isEmpty())
							list.add(null);
						list.addAll(
							squarGameHttpService.getTrackingReport(
								SquarSession.getUserToken(),
								new SquarTrackingReportQuery.Builder()
									.filter(Filter.equal(FieldName.category, "engagement"))
									.filter(Filter.equal(FieldName.interaction, "reach_level"))
									.limit(1)
									.order(OrderBy.descend(FieldName.label))
									.build()));

						return list;
					}
					
					@Override
					protected void onSuccess(List<SquarTrackingEvent> param) throws Exception {
						super.onSuccess(param);
						// Missing events default to 1. For example, no pass_stage event and a
						// reach_level event of value 3 give [null, event] and restore (1, 3). If
						// both reports are empty the list is [null] and the result is (1, 1). The
						// long values are cast to int.
						SquarTrackingEvent passStageEvent = param.isEmpty() ? null : param.get(0);
						SquarTrackingEvent reachLevelEvent = param.size() < 2 ? null : param.get(1);
						long passStage = passStageEvent != null ? passStageEvent.getValue() : 1;
						long reachLevel = reachLevelEvent != null ? reachLevelEvent.getValue() : 1;
						
						App.getInstance().restoreProgress((int)passStage, (int)reachLevel);
						// The user is stored only after progress is restored. onThrowable clears
						// both the stored user and the token, so a failed fetch leaves the player
						// signed out.
						App.getInstance().getPreferenceManager().setSquarUser(user);
						updateSignInInformation();
					}
					
					@Override
					protected void onThrowable(Throwable t) throws RuntimeException {
						super.onThrowable(t);
						App.getInstance().getPreferenceManager().setSquarUser(null);
						SquarSession.setUserToken(null);
					}
					
					@Override
					protected void onFinally() throws RuntimeException {
						super.onFinally();
						// Hide progress dialog
						com.jaldatec.game.truefalse.DialogUtils.showProgressDialog(false, TrueFalseActivity.this);
					}
				}.execute();
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Touches views, so callers outside the UI thread post it with runOnUiThread. It does nothing
	 * before onCreate has set mLoginInformation. It shows the login panel and invite fragment,
	 * loads the stored user's avatar, and tells Lua that play is allowed.
	 */
	private void updateSignInInformation() {
		if (mLoginInformation != null) {
			mLoginInformation.setVisibility(View.VISIBLE);
			findViewById(R.id.invite_fragment).setVisibility(View.VISIBLE);
			ImageView userAvatar = (ImageView) findViewById(R.id.user_avatar);
			// The image URL is null when no Squar user is stored.
			String imageUrl = App.getInstance().getPreferenceManager().getSquarUser() == null 
					? null 
					: App.getInstance().getPreferenceManager().getSquarUser().getAvatar();

			// The default avatar serves as both placeholder and error image, so the view shows it
			// while loading and when loading fails.
			Picasso.with(this)
				.load(App.getImageUrlBySize(imageUrl, 200))
				.placeholder(R.drawable.default_avatar)
				.error(R.drawable.default_avatar)
				.into(userAvatar);
			findViewById(R.id.login_as).setVisibility(View.INVISIBLE);
			// Notify Lua that user can play the games.
			mJVBridge.callLua("canPlay", new JVBridgeParams());
		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Recorded before the check so that onResume later sees the current focus.
		mHasFocus = hasFocus;
		// Same start path as onResume. If onResume ran while the window had no focus, the game
		// starts here when focus arrives.
		if (mHasFocus && !mPlaying) {
			mGLView.onResume();
			GiderosApplication.getInstance().onResume();
			mPlaying = true;
		}

	}

	/**
	 * Sends every pointer of the event to Gideros, along with the index of the pointer that
	 * changed. The shared id, x and y arrays are reused between events, and only their first count
	 * entries are valid. actionIndex matters only for secondary pointers: a second finger going
	 * down gives count 2 and actionIndex 1, while a first finger gives 0. Returns true for all
	 * events once Gideros exists, so touches are never passed on.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		GiderosApplication app = GiderosApplication.getInstance();
		if (app == null)
			return false;

		int count = event.getPointerCount();

		for (int i = 0; i < count; i++) {
			id[i] = event.getPointerId(i);
			// Coordinates are truncated to whole pixels.
			x[i] = (int) event.getX(i);
			y[i] = (int) event.getY(i);
		}

		final int action = event.getActionMasked();
		final boolean pointerAction = action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP;
		final int actionIndex = pointerAction ? event.getActionIndex() : 0;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			app.onTouchesBegin(count, id, x, y, actionIndex);
			break;

		case MotionEvent.ACTION_MOVE:
			app.onTouchesMove(count, id, x, y);
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			app.onTouchesEnd(count, id, x, y, actionIndex);
			break;

		case MotionEvent.ACTION_CANCEL:
			app.onTouchesCancel(count, id, x, y);
			break;
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// If Gideros handles the key, the framework default is skipped; otherwise that default
		// runs.
		GiderosApplication app = GiderosApplication.getInstance();
		if (app != null && app.onKeyDown(keyCode, event))
			return true;

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		GiderosApplication app = GiderosApplication.getInstance();
		if (app != null && app.onKeyUp(keyCode, event))
			return true;
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Runs on the UI thread, posted there by the renderer. Each capture overwrites shareFile.jpg
	 * in getStorage, written as JPEG at quality 80. The file is kept in mScreenShotFile for the
	 * Twitter upload. Squar posts the file, while Facebook and Twitter post the bitmap. Any
	 * exception here shows a failure notice and clears mAction.
	 */
	public void onBitmapCaptured(Bitmap screenShot) {
		File shareFile = new File(getStorage(getApplicationContext()), "shareFile.jpg");
		try {
			shareFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(shareFile);
			screenShot.compress(CompressFormat.JPEG, 80, fos);
			fos.close();
			mScreenShotFile = shareFile;
			if (mAction == ACTION_SQUAR) {
				postToSquar(shareFile, screenShot, currentStage);
			} else if (mAction == ACTION_FACEBOOK) {
				postToFacebook(screenShot, currentStage);
			} else if (mAction == ACTION_TWITTER) {
				// Stages 1 to 4 each get their own caption; any other stage gets an empty caption.
				mTwitterCaption = "";
				switch (currentStage) {
				case 1:
					mTwitterCaption = getString(R.string.pass_stage1);
					break;
				case 2:
					mTwitterCaption = getString(R.string.pass_stage2);
					break;
				case 3:
					mTwitterCaption = getString(R.string.pass_stage3);
					break;
				case 4:
					mTwitterCaption = getString(R.string.pass_stage4);
					break;
				default:
					break;
				}
				postToTwitter(screenShot, currentStage);
			} 
			
		} catch (Exception e) {
			e.printStackTrace();
			DialogUtils.notifyUser(this, R.string.take_screenshot_failed);
			mAction = 0;
		}
		// Lua is told the capture is done once posting has been started, not once it has
		// finished, and also when saving the capture failed.
		mJVBridge.callLua("finishCapture", new JVBridgeParams());
	}
	
	/**
	 * Called on the UI thread, where runOnUiThread runs the task creation at once.
	 */
	private void postToSquar(final File screenShotFile, final Bitmap screenShotBitmap, final int stage) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				new PostToSquarTask(TrueFalseActivity.this, screenShotFile, stage).execute();
			}
		});
	}
	
	/**
	 * Opens or reuses the active Facebook session and allows the login UI. When the session is
	 * open and has publish_actions, it uploads the bitmap with the stage caption. If the
	 * permission is missing, this call only requests it and posts nothing. If the session is not
	 * open, nothing is posted. In both of those cases mAction keeps ACTION_FACEBOOK.
	 */
	private void postToFacebook(final Bitmap bitmap, final int stage) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Session.openActiveSession(TrueFalseActivity.this, true, new Session.StatusCallback() {
					
					@Override
					public void call(Session session, SessionState state, Exception exception) {
						if (session.isOpened()) {
							if (hasPublishPermission()) {
								DialogUtils.notifyUser(TrueFalseActivity.this, R.string.posting_to_facebook);
								String caption = "";
								switch (stage) {
								case 1:
									caption = getString(R.string.pass_stage1);
									break;
								case 2:
									caption = getString(R.string.pass_stage2);
									break;
								case 3:
									caption = getString(R.string.pass_stage3);
									break;
								case 4:
									caption = getString(R.string.pass_stage4);
									break;
								default:
									break;
								}
								
								Request request = Request.newUploadPhotoRequest(Session.getActiveSession(), 
										bitmap, new Request.Callback() {
									
									@Override
									public void onCompleted(Response response) {
										DialogUtils.notifyUser(TrueFalseActivity.this, response.getError() == null
												? R.string.posted_to_facebook : R.string.global_failed);
										mAction = 0;
									}
								});
								
								// The caption and an empty description go as parameters of the
								// photo upload request, which executeBatchAsync sends without
								// blocking the caller.
								request.getParameters().putString("caption", caption);
								request.getParameters().putString("description", "");
								Request.executeBatchAsync(request);
							} else {
								session.requestNewPublishPermissions(new NewPermissionsRequest(TrueFalseActivity.this, PERMISSIONS));
							}
						}
					}
				});
			}
		});
	}
	
	/**
	 * The logged-in flag comes from the default SharedPreferences, where TwitterGetAccessTokenTask
	 * stores it. Without it, the authenticate task opens the browser, and the post continues only
	 * after onNewIntent. With it, the user is notified on the UI thread and the status update
	 * starts.
	 */
	public void postToTwitter(Bitmap screenShot, int stage) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean isLoggedIn = settings.getBoolean(TwitterUtil.PREFERENCE_TWITTER_IS_LOGGED_IN, false);
		if (!isLoggedIn) {
			new TwitterAuthenticateTask().execute();
		} else {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					com.jaldatec.game.truefalse.DialogUtils.notifyUser(TrueFalseActivity.this, R.string.posting_to_twitter);
				}
			});
			new TwitterUpdateStatusTask().execute();
		}
	}
	
	/**
	 * Builds a Twitter client from the stored access token and secret, then posts mTwitterCaption
	 * with the screenshot as media. It returns false when either stored value is blank or when
	 * Twitter throws. onPostExecute reports the result and clears mAction.
	 */
	class TwitterUpdateStatusTask extends AsyncTask<String, String, Boolean> {
		
		@Override
		protected void onPostExecute(Boolean result) {
			com.jaldatec.game.truefalse.DialogUtils.notifyUser(TrueFalseActivity.this,
					result ? R.string.posted_to_twitter : R.string.global_failed);
			mAction = 0;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				String token = settings.getString(TwitterUtil.PREFERENCE_TWITTER_OAUTH_TOKEN, "");
	            String secret = settings.getString(TwitterUtil.PREFERENCE_TWITTER_OAUTH_TOKEN_SECRET, "");
	            if (!isNullOrWhitespace(token) && !isNullOrWhitespace(secret)) {
	    			AccessToken accessToken = new AccessToken(token, secret);
	    			StatusUpdate status = new StatusUpdate(mTwitterCaption);
					status.setMedia(mScreenShotFile);
					TwitterUtil.getInstance().getTwitterFactory()
	            		.getInstance(accessToken)
	            		.updateStatus(status);
					return true;
	            }
			} catch (TwitterException e) {
				e.printStackTrace();
			}
			return false;
		}
		
	}
	
	/**
	 * True for null, for the empty string, or for exactly one space. For example, "a" and two
	 * spaces both give false.
	 */
	private boolean isNullOrWhitespace(String s) {
		return s == null || " ".equals(s) || "".equals(s);
	}

	/**
	 * Takes the OAuth verifier as its only parameter. A non-blank verifier is exchanged with a
	 * request token for an access token. That token's token, secret and logged-in flag are
	 * committed to the default preferences, and the user name is fetched. A null or blank verifier
	 * instead rebuilds the access token from the stored values and installs it in TwitterUtil. The
	 * returned name is not used.
	 */
	class TwitterGetAccessTokenTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPostExecute(String userName) {
			
			// Update status.
			com.jaldatec.game.truefalse.DialogUtils.notifyUser(TrueFalseActivity.this, R.string.posting_to_twitter);
			// Runs whether or not the token exchange worked. Without stored tokens, the update
			// task returns false and the user sees the failure notice.
			new TwitterUpdateStatusTask().execute();
		}

		@Override
		protected String doInBackground(String... params) {
			Twitter twitter = TwitterUtil.getInstance().getTwitter();
			RequestToken requestToken;
			try {
				requestToken = TwitterUtil.getInstance().getRequestToken();
			} catch (TwitterException e) {
				// If no request token can be fetched, the task returns at once, and the status
				// update still follows in onPostExecute.
				return null;
			}
			String userName = null;
			if (params[0] != null &&
            	!" ".equals(params[0]) &&
            	!"".equals(params[0])) {
                try {
                    AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, params[0]);
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    Editor editor = settings.edit();
                    editor.putString(TwitterUtil.PREFERENCE_TWITTER_OAUTH_TOKEN, accessToken.getToken());
                    editor.putString(TwitterUtil.PREFERENCE_TWITTER_OAUTH_TOKEN_SECRET, accessToken.getTokenSecret());
                    editor.putBoolean(TwitterUtil.PREFERENCE_TWITTER_IS_LOGGED_IN, true);
                    editor.commit();
                    User user = twitter.showUser(accessToken.getUserId());
                    userName = user.getName();
                    
                } catch (TwitterException e) {
                    e.printStackTrace();
                }
			} else {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				String token = settings.getString(TwitterUtil.PREFERENCE_TWITTER_OAUTH_TOKEN, "");
	            String secret = settings.getString(TwitterUtil.PREFERENCE_TWITTER_OAUTH_TOKEN_SECRET, "");
				AccessToken accessToken = new AccessToken(token, secret);
				try {
					TwitterUtil.getInstance().setTwitterFactory(accessToken);
					User user = TwitterUtil.getInstance().getTwitter().showUser(accessToken.getUserId());
	                userName = user.getName();
				} catch (TwitterException e) {
					e.printStackTrace();
				}
					
			}
			
			return userName;
		}

	}

	/**
	 * Fetches a request token in the background. A TwitterException is swallowed, so the result is
	 * null.
	 */
	class TwitterAuthenticateTask extends AsyncTask<String, String, RequestToken> {

		@Override
		protected void onPostExecute(RequestToken requestToken) {
			// A null token means the fetch failed: no browser opens, the user is told and the
			// share ends.
			if (requestToken != null) {
				// Opens the Twitter authentication page in the browser; onNewIntent handles the
				// callback.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken
						.getAuthenticationURL()));
				startActivity(intent);
			} else {
				com.jaldatec.game.truefalse.DialogUtils.notifyUser(TrueFalseActivity.this, R.string.global_failed);
				mAction = 0;
			}
		}

		@Override
		protected RequestToken doInBackground(String... params) {
			RequestToken requestToken = null;
			try {
				requestToken = TwitterUtil.getInstance().getRequestToken();
			} catch (TwitterException e) {
			}
			return requestToken;
		}

	}
	
	/**
	 * Acts only while a Twitter share is in progress. An intent whose data starts with the
	 * callback URL passes its verifier on. Any other intent passes "", which makes the task use
	 * the stored token. A callback URI without the verifier query parameter gives null, which
	 * takes the same stored-token path.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (mAction == ACTION_TWITTER) {
			Uri uri = intent.getData();
			if (uri != null && uri.toString().startsWith(TwitterUtil.TWITTER_CALLBACK_URL)) {
				String oauthVerifier = uri.getQueryParameter(TwitterUtil.URL_PARAMETER_TWITTER_OAUTH_VERIFIER);
				new TwitterGetAccessTokenTask().execute(oauthVerifier);
			} else {
				new TwitterGetAccessTokenTask().execute("");
			}
		}
	}
	
	/**
	 * Returns the directory for the share image. It is on external storage when media is mounted,
	 * otherwise a private app directory. The internal fallback runs only if mkdirs throws; a false
	 * return keeps the chosen path.
	 */
	public static File getStorage(Context context) {

		Context applicationContext = context.getApplicationContext();
		File cacheDir;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cacheDir = new File(Environment.getExternalStorageDirectory(), STORAGE_ROOT_EXTERNAL);
		} else
			cacheDir = applicationContext.getDir(STORAGE_ROOT_INTERNAL, Context.MODE_PRIVATE);
		if (!cacheDir.exists())
			try {
				cacheDir.mkdirs();
			} catch (Exception e) {
				cacheDir = applicationContext.getDir(STORAGE_ROOT_INTERNAL, Context.MODE_PRIVATE);
				if (!cacheDir.exists())
					cacheDir.mkdirs();
			}
		
		return cacheDir;
	}
	
	/****** Gideros view ***********/
	
	class GiderosRenderer implements Renderer {

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// Called on the GL thread when the surface and its context are created.
			GiderosApplication.getInstance().onSurfaceCreated();
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int w, int h) {
			// Stored for the capture in onDrawFrame before Gideros is told of the new size.
			mWidth = w;
			mHeight = h;
			GiderosApplication.getInstance().onSurfaceChanged(w, h);
		}

		/**
		 * The capture runs after Gideros draws, so the screenshot holds the frame just rendered.
		 * glReadPixels fills b bottom row first, and each row is copied into bt upside down. With
		 * h = 480, source row 0 becomes row 479. The & 0xff after the shift drops sign bits. For
		 * example, pixel 0xFF3366CC gives pb 0x33, pr 0x00CC0000 and result 0xFFCC6633, so only
		 * the two outer color bytes trade places.
		 */
		public void onDrawFrame(GL10 gl) {
			
			GiderosApplication app = GiderosApplication.getInstance();
			if (app != null)
				app.onDrawFrame();
            
			if (mNeedCapture) {
				int w = mWidth;
				int h = mHeight;
				
				int b[] = new int[w * h];
				int bt[] = new int[w * h];
				IntBuffer ib = IntBuffer.wrap(b);
				GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);

				// Swap red and blue channels and flip the image vertically
				for(int i=0; i<h; i++) {
					for(int j=0; j<w; j++) {
						int pix = b[i*w+j];
						int pb = (pix>>16)&0xff;
						int pr = (pix<<16)&0x00ff0000;
						int pix1 = (pix&0xff00ff00) | pr | pb;
						bt[(h-i-1)*w+j] = pix1;
					}
				}
				
				// The Bitmap is built on the GL thread and only handed to the UI thread. The flag
				// is cleared after queuing, so each request yields one capture.
				final Bitmap bitmap = Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						onBitmapCaptured(bitmap);
					}
				});
				mNeedCapture = false;
			}
			
		}
	}

	/**
	 * Sets the renderer in its constructor, then asks the view to keep its EGL context across
	 * pause.
	 */
	class GiderosGLSurfaceView extends GLSurfaceView {
		GiderosRenderer mRenderer = new GiderosRenderer();

		public GiderosGLSurfaceView(Context context) {
			super(context);
			setRenderer(mRenderer);

			/* Preserve gl context on honeycomb+ */
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				try {
					// The method is found by name through reflection and invoked on the first
					// match. Any exception is ignored, and the view then keeps the default pause
					// behaviour.
					Method[] m = this.getClass().getMethods();
					for (Method method : m) {
						if (method.getName().equals("setPreserveEGLContextOnPause")) {
							method.invoke(this, true);
							return;
						}
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	//***** Squar Game SDK **********
	
	@Override
	public void onStart() {
		super.onStart();
		// Gideros starts before the Squar tracker; onStop stops them in the reverse order, before
		// super.onStop.
		GiderosApplication.getInstance().onStart();
		SquarEasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
		GiderosApplication.getInstance().onRestart();		
	}
	
	@Override
	public void onStop() {
		SquarEasyTracker.getInstance().activityStop(this);
		GiderosApplication.getInstance().onStop();
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		// A static call on GiderosApplication, made before super.onDestroy.
		GiderosApplication.onDestroy();
		super.onDestroy();
	}
	
	/************ Callbacks from lua **********/
	
	private JVBridgeCallback mShareToSquarCallback = new JVBridgeCallback() {

		public JVBridgeParams run(JVBridgeParams params) {
			// Parameter 0 is the stage number, truncated to int. A request that fails the
			// pending-capture check or the 3000 ms check is dropped, and the earlier request keeps
			// its stage and action.
			if (!mNeedCapture && mLastNeedCaptureTimestamp + 3000 <= System.currentTimeMillis()) {
				mNeedCapture = true;
				mAction = ACTION_SQUAR;
				currentStage = (int)params.getNumber(0);
				mLastNeedCaptureTimestamp = System.currentTimeMillis();
			}
			return null;
		}

	};
	
	private JVBridgeCallback mShareToTwitterCallback = new JVBridgeCallback() {

		// Same gating and stage handling as mShareToSquarCallback; only the action differs.
		public JVBridgeParams run(JVBridgeParams params) {
			if (!mNeedCapture && mLastNeedCaptureTimestamp + 3000 <= System.currentTimeMillis()) {
				mNeedCapture = true;
				mAction = ACTION_TWITTER;
				currentStage = (int)params.getNumber(0);
				mLastNeedCaptureTimestamp = System.currentTimeMillis();
			}
			return null;
		}

	};

	private JVBridgeCallback mShareToFacebookCallback = new JVBridgeCallback() {

		// Same gating and stage handling as mShareToSquarCallback; only the action differs.
		public JVBridgeParams run(JVBridgeParams params) {
			if (!mNeedCapture && mLastNeedCaptureTimestamp + 3000 <= System.currentTimeMillis()) {
				mNeedCapture = true;
				mAction = ACTION_FACEBOOK;
				currentStage = (int)params.getNumber(0);
				mLastNeedCaptureTimestamp = System.currentTimeMillis();
			}
			return null;
		}

	};
	
	private JVBridgeCallback mCloseLoginInfo = new JVBridgeCallback() {

		@Override
		public JVBridgeParams run(JVBridgeParams params) {
			// Hides the login panel and invite fragment on the UI thread; mOpenLoginInfo shows
			// them again without refreshing the avatar.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mLoginInformation.setVisibility(View.GONE);
					findViewById(R.id.invite_fragment).setVisibility(View.GONE);
				}
			});
			return null;
		}
	};
	
	private JVBridgeCallback mNotifyNotReachedStage = new JVBridgeCallback() {

		@Override
		public JVBridgeParams run(JVBridgeParams params) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DialogUtils.notifyUser(TrueFalseActivity.this, R.string.not_reached_this_stage_yet);
				}
			});
			return null;
		}
	};
	
	private JVBridgeCallback mOpenLoginInfo = new JVBridgeCallback() {

		@Override
		public JVBridgeParams run(JVBridgeParams params) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mLoginInformation.setVisibility(View.VISIBLE);
					findViewById(R.id.invite_fragment).setVisibility(View.VISIBLE);
				}
			});
			return null;
		}
	};
	
	private JVBridgeCallback mGetSignInInfo = new JVBridgeCallback() {
		
		@Override
		public JVBridgeParams run(JVBridgeParams params) {
			// With a Squar token, the panel is refreshed and updateSignInInformation sends
			// canPlay. Without one, cannotPlay goes to Lua at once on the calling thread.
			if (SquarSession.hasUserToken()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateSignInInformation();
					}
				});
				
			} else {
				mJVBridge.callLua("cannotPlay", new JVBridgeParams());
			}
			return null;
		}
	};
	
	private JVBridgeCallback mTrackEventCallback = new JVBridgeCallback() {
		
		@Override
		public JVBridgeParams run(JVBridgeParams params) {
			// Parameters are category and action, then an optional label and an optional numeric
			// value. For example, two parameters give label null and value 0, while four
			// parameters ("engagement", "pass_stage", "3", 3) give value 3.
			String category = params.getString(0);
			String action = params.getString(1);
			String label = null;
			long value = 0;
			if (params.getNumParams() >= 3) {
				label = params.getString(2);
			}
			if (params.getNumParams() >= 4) {
				value = (long) params.getNumber(3);
			}
			SquarTrackingEvent event = new SquarTrackingEvent(category, action, label, value, null);
			SquarEasyTracker.getInstance().sendEvent(event);
			return null;
		}
	};
	
	private JVBridgeCallback mSignInCallback = new JVBridgeCallback() {

		// Synchronized on this callback object. With a token it refreshes the panel. Without one
		// it starts LoginActivity with overridden forgot-password and Facebook-login links, and
		// onActivityResult gets the result under REQUEST_SIGN_IN.
		public synchronized JVBridgeParams run(final JVBridgeParams params) {
			if (SquarSession.hasUserToken()) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						updateSignInInformation();
					}
				});
			} else
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Intent intent = new Intent(TrueFalseActivity.this, LoginActivity.class);
						intent.putExtra(SquarApp.EXTRA_OVERRIDE_FORGOT_PASSWORD_LINK, getString(R.string.forgot_password_link));
						intent.putExtra(SquarApp.EXTRA_OVERRIDE_FACEBOOK_LOGIN_LINK, getString(R.string.facebook_login_link));
						startActivityForResult(intent, REQUEST_SIGN_IN);
					}
				});
			
			return null;
		}
	};

	private JVBridgeCallback mDownloadCallback = new JVBridgeCallback() {

		public JVBridgeParams run(JVBridgeParams params) {
			// Opens a fixed download page in the browser.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://download.example"));
			startActivity(browserIntent);
			return null;
		}

	};
	
	// Load native libraries
	static {
		// Runs once when the class loads, before any instance exists. externalClasses is passed to
		// GiderosApplication.onCreate in onCreate.
		System.loadLibrary("gideros");
		System.loadLibrary("jvbridge");
		externalClasses = new String[] { "com.quanolor.android.plugins.jvbridge.JVBridge", };
	}

	/**
	 * False when there is no active Facebook session.
	 */
	public static boolean hasPublishPermission() {
		Session session = Session.getActiveSession();
		return session != null && session.getPermissions().contains("publish_actions");
	}

	/**
	 * Order matters here. The layout is set first so the views can be found. The GL view is
	 * created and added to the game_canvas frame. The login panel and invite fragment start
	 * hidden. The activity is placed in WeakActivityHolder before Gideros is created. The Lua
	 * callbacks are registered last, and each is registered under the name Lua uses to call it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.game);
		squarGameService = new SquarGameHttpService();
		mGLView = new GiderosGLSurfaceView(this);
		FrameLayout frame = (FrameLayout)findViewById(R.id.game_canvas);
		frame.addView(mGLView);
		// The invite fragment is optional in the layout; its Facebook invite text is set only when
		// it is present.
		inviteFragment = (InviteFragment)getSupportFragmentManager().findFragmentById(R.id.invite_fragment);
		if (inviteFragment != null)
			inviteFragment.setFacebookInviteContent("Come Play!", "I've just started playing #MyMatch from #ExampleGames - Come and play with me!");
		mLoginInformation = findViewById(R.id.login_information);
		mLoginInformation.setVisibility(View.GONE);
		findViewById(R.id.invite_fragment).setVisibility(View.GONE);
		mGLView.setOnTouchListener(this);
		WeakActivityHolder.set(this);
		GiderosApplication.onCreate(externalClasses);

		mJVBridge.register("ShareToSquar", mShareToSquarCallback);
		mJVBridge.register("ShareToFacebook", mShareToFacebookCallback);
		mJVBridge.register("ShareToTwitter", mShareToTwitterCallback);
		mJVBridge.register("OpenSignIn", mSignInCallback);
		mJVBridge.register("DownloadSquar", mDownloadCallback);
		mJVBridge.register("CloseLoginInfo", mCloseLoginInfo);
		mJVBridge.register("OpenLoginInfo", mOpenLoginInfo);
		mJVBridge.register("NotifyNotReachedStage", mNotifyNotReachedStage);
		mJVBridge.register("GetSignInInfo", mGetSignInInfo);
		mJVBridge.register("TrackEvent", mTrackEventCallback);
	}
	
	//************* The Button listener and XML binding functions **********
	
    public void logoutClick(View view) {
    	
    	// Shows a confirmation dialog, and only while the activity is not finishing.
    	ViewUtils.preventMultipleClicks(view);
    	
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setMessage(R.string.logout_confirm)
		.setNegativeButton(R.string.logout_no, null)
		.setPositiveButton(R.string.logout_yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Logout clears the app's preference manager and all default SharedPreferences.
				// This includes the Twitter token and logged-in flag, so the next Twitter share
				// authenticates again. It then resets progress, drops the Squar token, tells Lua
				// play is not allowed, and hides the panel.
				App.getInstance().getPreferenceManager().clear();
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				settings.edit().clear().commit();
				App.getInstance().resetProgress();
				SquarSession.setUserToken(null);
				mJVBridge.callLua("cannotPlay", new JVBridgeParams());
				mLoginInformation.setVisibility(View.GONE);
				findViewById(R.id.invite_fragment).setVisibility(View.GONE);
			}
		})
		.create();
		
		if (!isFinishing())
			dialog.show();
    }
    
  //************* Private class ********************
    
    /** 
     * Posts the screen shot image to the SquarGame server and then shows a notification.
     */
    class PostToSquarTask extends UserAwareAsyncTask<Void> {
    	
    	/**
    	 * screenShot and stage are fixed at construction; call reads them in the background.
    	 */
    	File screenShot;
    	int stage;
    	
    	public PostToSquarTask(Activity activity, File screenShot, int stage) {
			// Progress text is posting_to_squar, the success text is posted_to_squar, and the
			// fourth argument is null.
			super(activity, getString(R.string.posting_to_squar), getString(R.string.posted_to_squar), null);
			this.screenShot = screenShot;
			this.stage = stage;
		}
    	
		@Override
		protected void onSuccess(Void param) throws Exception {
			super.onSuccess(param);
			com.jaldatec.game.truefalse.DialogUtils.notifyUser(getApplicationContext(), R.string.posted_to_squar);
		}
		
		@Override
		protected void onFinally() throws RuntimeException {
			super.onFinally();
			// Runs after success or failure, so mAction is always cleared once the post ends.
			mAction = 0;
		}
    	
		@Override
		public Void call() throws Exception {
			// The post goes to this fixed community topic with the stage caption: stages 1 to 4
			// get their own text, any other stage an empty caption.
			String topic = "641ef25f-744a-413d-861f-9cbe5bd1b8a2";
			String caption = "";
			switch (stage) {
			case 1:
				caption = getString(R.string.pass_stage1);
				break;
			case 2:
				caption = getString(R.string.pass_stage2);
				break;
			case 3:
				caption = getString(R.string.pass_stage3);
				break;
			case 4:
				caption = getString(R.string.pass_stage4);
				break;
			default:
				break;
			}
			squarGameService.postToCommunity(SquarSession.getUserToken(), topic, caption, screenShot);
			return null;
		}
    }

	/**
	 * Filled by the static initializer and handed to GiderosApplication.onCreate.
	 */
	private static String[] externalClasses;
	private GLSurfaceView mGLView;
	/**
	 * Created in onCreate and used by PostToSquarTask in the background.
	 */
	private SquarGameService squarGameService;
	/**
	 * Stage of the share being captured; it is 1 until a share callback sets it.
	 */
	private int currentStage = 1;
    
	/**
	 * Scratch arrays that onTouch fills for each event; only the first getPointerCount entries are
	 * valid.
	 */
	int[] id = new int[256], x = new int[256], y = new int[256];
}
