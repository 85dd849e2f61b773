/*
 * Aliases R.layout entries for the screens. Each field holds the generated layout id, so renaming
 * a layout resource requires updating the matching field.
 */
package com.elmetia.res.values;

import com.elmetia.res.R;

/**
 * Layouts, by the names that the screens use.
 */
public class Layouts {
    public static final int feedList = R.layout.kt_feed_list;
    public static final int redemptionDialog = R.layout.redemption_dialog;
    public static final int redemption = R.layout.redemption;
    public static final int redemptionResult = R.layout.redemption_result;
    public static final int userTopics = R.layout.user_topics;
}
