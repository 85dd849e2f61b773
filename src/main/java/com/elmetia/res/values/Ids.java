package com.elmetia.res.values;

import com.elmetia.res.R;

/**
 * View ids, by the names that the screens use.
 */
public class Ids {
    public static final int listView = R.id.kt_feed_list;
}
