/*
 * Aliases R.string entries for the screens. Each field holds a resource id rather than text, so
 * callers still resolve it through a Context, for example ToastUtil.show(int). Renaming a string
 * resource requires updating its field here.
 */
package com.elmetia.res.values;

import com.elmetia.res.R;

/**
 * Strings, by the names that the screens use.
 */
public class Strings {
    public static final int feedTitle = R.string.kt_feed_title;
    public static final int redemptionTitle = R.string.redemption_title;
    public static final int redemptionResultTitle = R.string.redemption_result_title;
    public static final int redemptionLoginTitle = R.string.redemption_login_title;
    public static final int redemptionDone = R.string.redemption_done;
    public static final int redemptionLogin = R.string.redemption_login;
    public static final int topicsTitle = R.string.user_topics_title;
    public static final int myTopicsEmpty = R.string.user_topics_mine_empty;
    public static final int userTopicsEmpty = R.string.user_topics_other_empty;
}
