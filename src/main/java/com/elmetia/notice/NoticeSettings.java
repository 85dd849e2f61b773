package com.elmetia.notice;

import android.content.Context;

/**
 * What the game tells the notices: who follows their deep links.
 */
public class NoticeSettings {
    public interface DeepLinkListener {
        /**
         * A notice's deep link has arrived: it waits in RewardManager.pendingRedeems.
         */
        void onDeepLink(Context context);
    }

    /**
     * null unless the game sets it.
     */
    public DeepLinkListener deepLinkListener;
}
