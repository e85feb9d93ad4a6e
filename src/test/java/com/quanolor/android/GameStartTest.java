/*
 * Boots the game activity under Robolectric and checks three things. It builds its views,
 * registers the bridge names Lua may call, and hands the engine one external class. It then
 * forwards touches, back-key presses and lifecycle callbacks to the engine in the order they
 * happen. The engine singleton records each call as a string, and names() cuts each entry down to
 * its first word so the whole sequence can be compared at once. The singleton is cleared on
 * destroy, so its log is read through a reference taken before.
 */
package com.quanolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.jaldatec.game.GameTestCase;
import com.jaldatec.game.sdk.InviteFragment;
import com.jaldatec.game.truefalse.App;
import com.jaldatec.game.truefalse.R;
import com.quanolor.android.player.GiderosApplication;
import com.quanolor.android.plugins.jvbridge.JVBridge;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The README's start: the game screen comes up against the stand-ins. */
public class GameStartTest extends GameTestCase {

	@Test
	public void startsTheGameAndHandsLifecycleTouchesAndKeysToTheEngine() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof App);
		ActivityController<TrueFalseActivity> controller = startGame();
		TrueFalseActivity activity = controller.get();

		// The GL surface view is the canvas's first child; the touches below go straight to it,
		// not through the activity.
		FrameLayout canvas = (FrameLayout) activity.findViewById(R.id.game_canvas);
		View glView = canvas.getChildAt(0);
		assertTrue(glView instanceof TrueFalseActivity.GiderosGLSurfaceView);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.invite_fragment) instanceof InviteFragment);
		assertEquals(View.GONE, activity.findViewById(R.id.login_information).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.invite_fragment).getVisibility());
		assertEquals(Arrays.asList("ShareToSquar", "ShareToFacebook", "ShareToTwitter", "OpenSignIn", "DownloadSquar",
				"CloseLoginInfo", "OpenLoginInfo", "NotifyNotReachedStage", "GetSignInInfo", "TrackEvent"),
				JVBridge.getInstance().getRegisteredNames());

		// Kept in a local because destroy clears the singleton (checked at the end), yet its event
		// log is still needed afterwards.
		GiderosApplication engine = GiderosApplication.getInstance();
		assertNotNull(engine);
		assertEquals(Arrays.asList("com.quanolor.android.plugins.jvbridge.JVBridge"), engine.getExternalClasses());

		long now = SystemClock.uptimeMillis();
		// All four events share one timestamp and one pointer; each action, CANCEL included, must
		// yield exactly one onTouches* event.
		glView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
		glView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 15, 25, 0));
		glView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 15, 25, 0));
		glView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 15, 25, 0));
		// The back key goes to the activity's own key handlers, not through the GL view.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Pause and low memory, then stop, restart and resume, give onPause, onLowMemory, onStop,
		// onRestart, onStart, onResume in that order.
		controller.pause();
		activity.onLowMemory();
		controller.stop().restart().resume();
		controller.destroy();

		List<String> events = engine.getEvents();
		System.out.println("Engine saw: " + events);
		// The expected list ends at the second onResume, so destroy must add no event to the log.
		assertEquals(Arrays.asList("onStart", "onResume", "onTouchesBegin", "onTouchesMove", "onTouchesEnd",
				"onTouchesCancel", "onKeyDown", "onKeyUp", "onPause", "onLowMemory", "onStop", "onRestart", "onStart",
				"onResume"), names(events));
		assertEquals(null, GiderosApplication.getInstance());
	}

	/**
	 * Keeps each entry up to its first space and drops whatever follows; an entry with no space is
	 * kept whole.
	 */
	private static List<String> names(List<String> events) {
		String[] names = new String[events.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = events.get(i).split(" ")[0];
		}
		return Arrays.asList(names);
	}
}
