/*
 * Follows TrackEvent, called from Lua through JVBridge, into analytics hits and the
 * tracking_events table. From there SquarTrackingService uploads rows to the application_trackers
 * endpoint and deletes them. An upload run starts on service create and on each start command. A
 * full chunk of 100 starts another run after 5 s, and a failed run schedules an alarm whose delay
 * doubles up to 600 s. Connectivity and shutdown broadcasts become service commands, and a clock
 * change marks the NTP offset stale so SyncTimeFromNtpServer runs again.
 */
package com.jaldatec.game.sdk.core.service.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.jaldatec.game.GameTestCase;
import com.jaldatec.game.sdk.core.SquarSession;
import com.jaldatec.game.sdk.core.data.SquarTrackingEvent;
import com.jaldatec.game.sdk.core.data.provider.SquarSqliteHelper;
import com.jaldatec.game.sdk.core.data.provider.SquarTrackingEventProvider;
import com.jaldatec.game.sdk.core.service.http.BaseServiceConfiguration;
import com.jaldatec.game.sdk.core.service.http.ServiceConfiguration;
import com.jaldatec.game.sdk.utils.IsoDate;
import com.jaldatec.game.sdk.utils.TimeUtils;
import com.quanolor.android.plugins.jvbridge.JVBridge;
import com.quanolor.android.plugins.jvbridge.JVBridgeParams;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.SquarGameServer;

/** Lua's TrackEvent to analytics, the tracking_events table and the Squar server, and its rules. */
public class TrackingTest extends GameTestCase {

	private static final String TRACKERS = "/api/v2/application_trackers";

	@Test
	public void trackEventFromLuaGoesToAnalyticsAndIsUploadedThenDeleted() throws Exception {
		startGame();
		final String username = newUser("tracker");
		logIn(username);

		long before = System.currentTimeMillis();
		// The value 3.7 is passed as a double, but analytics and the server both record its whole
		// part, 3.
		trackEvent("quiz", "pass_stage", "stage", 3.7);
		trackEvent("menu", "open");
		// Tracking asks for the service with a ping. The Intent is kept so the service can be
		// started by hand below.
		Intent ping = nextStartOf(SquarTrackingService.class);
		waitUntil(() -> rows() == 2);
		long after = System.currentTimeMillis();
		assertEquals("ping", ping.getAction());
		List<Map<String, String>> hits = EasyTracker.getInstance(app()).getHits();
		// The last two hits are these two events, the quiz one first.
		Map<String, String> hit = hits.get(hits.size() - 2);
		assertEquals("event quiz pass_stage stage 3", hit.get(Fields.HIT_TYPE) + " " + hit.get(Fields.EVENT_CATEGORY)
				+ " " + hit.get(Fields.EVENT_ACTION) + " " + hit.get(Fields.EVENT_LABEL) + " " + hit.get(Fields.EVENT_VALUE));
		long createdAt = firstCreatedAt();
		// created_at is taken at tracking time. It must lie within a second of the window around
		// the calls.
		assertTrue(createdAt >= before - 1000 && createdAt <= after + 1000);

		// Starting the service with the ping runs an upload that empties the table.
		Robolectric.buildService(SquarTrackingService.class, ping).create().startCommand(0, 1);
		waitUntil(() -> rows() == 0);
		List<SquarGameServer.Event> events = squar.getEvents(username);
		assertEquals(2, events.size());
		assertEquals("quiz pass_stage stage 3", text(events.get(0)));
		// The server keeps the stored created_at to the millisecond.
		assertEquals(createdAt, events.get(0).createdAt.getTime());
		// A missing label arrives as null, and a missing value as 0.
		assertEquals("menu open null 0", text(events.get(1)));
	}

	@Test
	public void moreThanAHundredRowsGoUpInChunksOfAHundred() throws Exception {
		String username = newUser("chunks");
		logIn(username);
		List<SquarTrackingEvent> stored = new ArrayList<SquarTrackingEvent>();
		// 250 rows are stored, so two full chunks of 100 go up first and 50 are left.
		for (int i = 0; i < 250; i++) {
			stored.add(new SquarTrackingEvent("quiz", "answer", "q" + i, i, null));
		}
		SquarTrackingEventProvider.insertTrackingEvents(app(), stored);
		int requests = squar.countRequests(TRACKERS);

		// As Android starts it: onCreate and onStartCommand each start an upload run.
		Robolectric.buildService(SquarTrackingService.class, command("ping")).create().startCommand(0, 1);
		// The two runs each send one chunk of 100: 200 sent, 50 left, two requests.
		waitUntil(() -> rows() == 50);
		assertEquals(200, squar.getEvents(username).size());
		assertEquals(requests + 2, squar.countRequests(TRACKERS));
		// A full chunk makes its run go again after a 5 s pause, for the rest.
		waitUntil(() -> rows() == 0);
		// The last 50 rows take one more request, three in all, ending with q249.
		assertEquals(requests + 3, squar.countRequests(TRACKERS));
		List<SquarGameServer.Event> sent = squar.getEvents(username);
		assertEquals(250, sent.size());
		assertEquals("quiz answer q249 249", text(sent.get(249)));
	}

	@Test
	public void aFailedUploadKeepsTheRowsAndRetriesOnTheAlarmWithADoublingDelay() throws Exception {
		ServiceConfiguration standIn = SquarSession.getDefaultServiceConfiguration();
		SquarSession.setDefaultServiceConfiguration(
				new BaseServiceConfiguration("test-key", "test-secret", "127.0.0.1", "http", portWhereNothingListens()));
		SquarTrackingEventProvider.insertTrackingEvents(app(),
				Collections.singletonList(new SquarTrackingEvent("quiz", "retry", null, 0, null)));
		final long started = System.currentTimeMillis();
		ServiceController<SquarTrackingService> controller =
				Robolectric.buildService(SquarTrackingService.class, command("ping")).create().startCommand(0, 1);
		SquarTrackingService service = controller.get();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		// Both upload runs of a start (onCreate's and onStartCommand's) fail: 5 s, then 10 s.
		waitUntil(() -> alarms.peekNextScheduledAlarm() != null
				&& alarms.peekNextScheduledAlarm().getTriggerAtMs() >= started + 10000);
		// The row survives both failed runs.
		assertEquals(1, rows());

		// disconnect cancels the pending retry alarm.
		service.onStartCommand(command("disconnect"), 0, 2);
		assertNull(alarms.peekNextScheduledAlarm());
		// A reconnect starts the delay again at 5 s; each failed retry doubles it, up to 600 s.
		long before = System.currentTimeMillis();
		service.onStartCommand(command("reconnect"), 0, 3);
		assertRetryIn(5, before, alarms);
		// Each fired alarm fails again and doubles the delay: 10, 20 and so on up to 320. The
		// next, 640, is capped at 600, which then repeats.
		for (int delay : new int[] {10, 20, 40, 80, 160, 320, 600, 600}) {
			if (delay == 80) {
				// Logged in or not, the alarm retries.
				SquarSession.setDefaultServiceConfiguration(standIn);
				logIn(newUser("retrier"));
			}
			before = System.currentTimeMillis();
			alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
			assertRetryIn(delay, before, alarms);
		}
		// After all the retries the row is still stored.
		assertEquals(1, rows());
		controller.destroy();
	}

	@Test
	public void connectivityChangesBecomeReconnectPingOrDisconnectAndShutdownStopsTheService() {
		// Clears earlier service starts, so only this test's connectivity commands are collected.
		shadowOf(app()).clearStartedServices();
		// At start the device is on mobile data.
		connectTo(ConnectivityManager.TYPE_MOBILE);
		connectTo(ConnectivityManager.TYPE_WIFI);
		connectTo(-1);
		connectTo(-1);
		connectTo(ConnectivityManager.TYPE_MOBILE);
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(app()).getAllStartedServices()) {
			assertEquals(SquarTrackingService.class.getName(), intent.getComponent().getClassName());
			actions.add(intent.getAction());
		}
		// Five changes give four commands. Mobile at start is a ping, and wifi after mobile a
		// reconnect. The first loss is a disconnect, the repeated loss sends nothing, and mobile
		// again is a reconnect.
		assertEquals(Arrays.asList("ping", "reconnect", "disconnect", "reconnect"), actions);

		// A shutdown broadcast stops SquarTrackingService.
		app().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SquarTrackingService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void ntpOffsetIsSyncedAtStartAndAgainOnceATimeChangeMakesItStale() throws Exception {
		// The sync service was already asked for when the app started.
		Intent sync = nextStartOf(SyncTimeFromNtpServer.class);
		int answered = ntp.countRequests();
		// Running it by hand sends one NTP request and marks the offset synced.
		Robolectric.buildIntentService(SyncTimeFromNtpServer.class, sync).create().handleIntent();
		assertEquals(answered + 1, ntp.countRequests());
		assertTrue(TimeUtils.isNtpOffsetSynced());

		// A clock change makes the offset stale and asks for a new sync; an upload run syncs a stale
		// offset before it uploads.
		app().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		nextStartOf(SyncTimeFromNtpServer.class);
		assertFalse(TimeUtils.isNtpOffsetSynced());
		Robolectric.buildService(SquarTrackingService.class, command("ping")).create().startCommand(0, 1);
		waitUntil(() -> TimeUtils.isNtpOffsetSynced());
		// More requests than the first sync: the upload run synced the stale offset again.
		assertTrue(ntp.countRequests() > answered + 1);
	}

	@Test
	public void isoDatesReadBackWithTheirOffsetSignAndFraction() {
		Date instant = new Date(1394015430500L); // 2014-03-05T10:30:30.500Z
		// 16:00:30.5 at +05:30 is 10:30:30.5 UTC, and the fraction .5 is 500 ms.
		assertEquals(instant, IsoDate.parse("2014-03-05T16:00:30.5+05:30"));
		assertEquals(instant, IsoDate.parse("2014-03-05T10:30:30.500Z"));
		// Formatting in a GMT-03:00 zone and parsing the text back gives the same instant.
		assertEquals(instant, IsoDate.parse(IsoDate.format(instant, TimeZone.getTimeZone("GMT-03:00"))));
		// .05 is read as 50 ms, which is 450 less than .500, so a fraction counts as a decimal
		// part of a second.
		assertEquals(instant.getTime() - 450, IsoDate.parse("2014-03-05T10:30:30.05Z").getTime());
	}

	private static void trackEvent(String category, String action, Object... rest) {
		// Category and action come first. Each extra follows as a string, or as a number converted
		// to double.
		JVBridgeParams params = new JVBridgeParams().addString(category).addString(action);
		for (Object value : rest) {
			if (value instanceof String) {
				params.addString((String) value);
			} else {
				params.addNumber(((Number) value).doubleValue());
			}
		}
		JVBridge.getInstance().callJava("TrackEvent", params);
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static Intent command(String action) {
		return new Intent(app(), SquarTrackingService.class).setAction(action);
	}

	/** Waits for the app to ask for that service, skipping other service starts. */
	private static Intent nextStartOf(final Class<?> service) throws Exception {
		final Intent[] found = new Intent[1];
		waitUntil(() -> {
			Intent intent;
			// Takes started services one by one until a match and drops starts of other services.
			// It stops at the first match, so later starts stay queued.
			while (found[0] == null && (intent = shadowOf(app()).getNextStartedService()) != null) {
				if (service.getName().equals(intent.getComponent().getClassName())) {
					found[0] = intent;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The network changes to a connection of that type (-1: none), and Android broadcasts it. */
	private static void connectTo(int type) {
		ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection. Otherwise it is a connected network of the
		// given type.
		shadowOf(manager).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// idle() lets the connectivity receiver run before the next change.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertRetryIn(int seconds, long before, ShadowAlarmManager alarms) throws Exception {
		waitUntil(() -> alarms.peekNextScheduledAlarm() != null);
		long at = alarms.peekNextScheduledAlarm().getTriggerAtMs();
		long after = System.currentTimeMillis();
		// The alarm must fall between before and after, each moved forward by the delay. For a 5 s
		// retry it lies between before + 5000 and after + 5000 ms.
		assertTrue("retry in " + seconds + " s", at >= before + seconds * 1000L && at <= after + seconds * 1000L);
		// Exactly one alarm is pending, so a new retry leaves no older one behind.
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	private static int portWhereNothingListens() throws Exception {
		// Binds any free loopback port and closes it again, which leaves a port number with no
		// listener.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		socket.close();
		return socket.getLocalPort();
	}

	private static long rows() {
		// Counts rows straight from the tracking_events table.
		return DatabaseUtils.queryNumEntries(SquarSqliteHelper.getWritableDatabase(app()), "tracking_events");
	}

	private static long firstCreatedAt() {
		Cursor cursor = SquarSqliteHelper.getWritableDatabase(app()).query("tracking_events", new String[] {"created_at"},
				null, null, null, null, "_id");
		try {
			cursor.moveToFirst();
			return cursor.getLong(0);
		} finally {
			cursor.close();
		}
	}

	private static String text(SquarGameServer.Event event) {
		// Joins the fields with spaces. A null label prints as null.
		return event.category + " " + event.interaction + " " + event.label + " " + event.value;
	}
}
