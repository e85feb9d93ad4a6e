/*
 * On any broadcast it receives, calls TimeUtils.shouldSyncNtpOffsetInTheFuture and then starts the
 * SyncTimeFromNtpServer intent service to sync the NTP time offset.
 */
package com.jaldatec.game.sdk.core.service.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jaldatec.game.sdk.utils.TimeUtils;

public class ShouldSyncTimeBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent i) {
		TimeUtils.shouldSyncNtpOffsetInTheFuture();

		Intent intent = new Intent(context, SyncTimeFromNtpServer.class);
		context.startService(intent);
	}
}
