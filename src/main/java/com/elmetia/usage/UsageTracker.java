package com.elmetia.usage;

import android.content.Context;

import com.elmetia.stats.StatsReporter;

/**
 * Counts the friends calls that a game makes.
 */
public class UsageTracker {
    public static void record(Context context) {
        // Goes only to the debug log, under a fixed name and with no values.
        StatsReporter.report(context, "elmetia_friends_access", null);
    }
}
