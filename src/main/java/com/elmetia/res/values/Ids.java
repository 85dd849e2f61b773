/*
 * Gives the screens view ids through short aliases that each hold one generated R.id value.
 * Renaming an id in a layout means changing its field here too, or the line stops compiling.
 */
package com.elmetia.res.values;

import com.elmetia.res.R;

/**
 * View ids, by the names that the screens use.
 */
public class Ids {
    public static final int listView = R.id.kt_feed_list;
    public static final int closeButton = R.id.redemption_close;
    public static final int dialogContent = R.id.redemption_dialog_content;
    public static final int redeemCodeInput = R.id.redemption_code;
    public static final int redeemButton = R.id.redemption_redeem;
    public static final int rewardList = R.id.redemption_rewards;
    public static final int redemptionAction = R.id.redemption_action;
    public static final int redemptionIcon = R.id.redemption_icon;
    public static final int emptyText = R.id.user_topics_empty;
}
