/*
 * Holds one process-wide clock correction in two volatile fields. syncNtpTimestampOffset asks the
 * NTP server and stores the offset, currentTimeMillis adds it to the device clock, and
 * shouldSyncNtpOffsetInTheFuture only clears the flag that callers check before syncing again.
 */
package com.jaldatec.game.sdk.utils;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Keeps the offset between this device's clock and an NTP server's, in memory. The server is a
 * setting: the system properties squar.ntp.host (default pool.ntp.org) and squar.ntp.port
 * (default 123).
 */
public final class TimeUtils {

	/**
	 * In milliseconds; it bounds each wait for the server's reply.
	 */
	private static final int NTP_TIMEOUT = 10000;

	private static volatile long ntpOffset;
	private static volatile boolean ntpOffsetSynced;

	private TimeUtils() {
	}

	/**
	 * The device clock corrected by the last NTP offset (0 before the first sync).
	 */
	public static long currentTimeMillis() {
		// If the server is 250 ms ahead of the device, the offset is 250 and this returns device
		// time plus 250.
		return System.currentTimeMillis() + ntpOffset;
	}

	public static boolean isNtpOffsetSynced() {
		return ntpOffsetSynced;
	}

	/**
	 * Marks the offset stale, so the next check syncs again; the old offset stays in use until then.
	 */
	public static void shouldSyncNtpOffsetInTheFuture() {
		ntpOffsetSynced = false;
	}

	public static void syncNtpTimestampOffset() throws IOException {
		NTPUDPClient client = new NTPUDPClient();
		client.setDefaultTimeout(NTP_TIMEOUT);
		try {
			client.open();
			// Integer.getInteger falls back to the standard NTP port when the property is missing
			// or is not a number.
			TimeInfo info = client.getTime(InetAddress.getByName(System.getProperty("squar.ntp.host", "pool.ntp.org")),
					Integer.getInteger("squar.ntp.port", NtpV3Packet.NTP_PORT));
			info.computeDetails();
			if (info.getOffset() == null) {
				// On this throw, and on any IOException from the exchange, the offset and the flag
				// keep their old values.
				throw new IOException("NTP answer without an offset");
			}
			// Written before the flag, so a thread that sees the flag set also sees this offset
			// through the volatile ordering.
			ntpOffset = info.getOffset();
			ntpOffsetSynced = true;
		} finally {
			client.close();
		}
	}
}
