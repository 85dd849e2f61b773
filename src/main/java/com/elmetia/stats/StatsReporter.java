/*
 * Turns usage events into debug log lines tagged "StatsReporter". The leaderboard helper reports a
 * fixed event with no values.
 */
package com.elmetia.stats;

import android.content.Context;

import com.kryptanium.util.KTLog;

import java.util.Map;

/**
 * Reports the community's usage events to the log.
 */
public class StatsReporter {
    public static void report(Context context, String event, Map<String, String> values) {
        // Null values log just the event name.
        KTLog.d("StatsReporter", values == null ? event : event + " " + values);
    }

    public static void recordLeaderboardAccess(Context context) {
        report(context, "elmetia_leaderboard_access", null);
    }
}
