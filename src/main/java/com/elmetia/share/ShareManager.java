package com.elmetia.share;

import android.content.Context;

import com.kryptanium.plugin.sns.KTSNS;
import com.elmetia.core.AppContext;
import com.elmetia.res.R;
import com.elmetia.stats.StatsReporter;
import com.elmetia.tools.ToastUtil;

import java.util.Collections;
import java.util.Map;

/**
 * Shares the options' text and image through an SNS plug-in, counting the tap and the done share
 * under the channel, and tells the player how it went.
 */
public class ShareManager {
    /**
     * @param context null for the community's window
     */
    public static void share(String snsType, String channel, Context context, final ShareOptions options) {
        // A null context falls back to the application's context, which also serves the success
        // string after the post ends.
        final Context shown = context != null ? context : AppContext.getContext();
        // The one map tags both the tap and the done share, so both events carry the same channel.
        final Map<String, String> values = Collections.singletonMap("channel", channel);
        // The tap is counted before posting, whether or not the post succeeds.
        StatsReporter.report(shown, options.clickEvent, values);
        KTSNS.postStatus(shown, snsType, options.title, options.imageUrl, new KTSNS.ActionListener() {
            @Override
            public void onActionResult(boolean success, String error) {
                if (success) {
                    StatsReporter.report(shown, options.successEvent, values);
                }
                // On failure the toast shows the plug-in's error text as given.
                ToastUtil.show(success ? shown.getString(R.string.share_done) : error);
            }
        });
    }
}
