/*
 * For each start intent, on the IntentService worker thread, calls
 * TimeUtils.syncNtpTimestampOffset and ignores the intent's contents. An IOException is only
 * logged as a warning, and nothing here schedules a retry.
 */
package com.jaldatec.game.sdk.core.service.tracking;

import android.app.IntentService;
import android.content.Intent;

import com.jaldatec.game.sdk.utils.Ln;
import com.jaldatec.game.sdk.utils.TimeUtils;

import java.io.IOException;

public class SyncTimeFromNtpServer extends IntentService {

	public SyncTimeFromNtpServer() {
		super("SyncTimeFromNtpServer");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			Ln.i("Start syncing time from NTP server");
			TimeUtils.syncNtpTimestampOffset();
		} catch (IOException e) {
			Ln.w(e, "Failed to sync time from NTP server");
		}
	}
}
