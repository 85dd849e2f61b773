package com.elmetia.res.values;

import com.elmetia.res.R;

/**
 * Strings, by the names that the screens use.
 */
public class Strings {
    public static final int feedTitle = R.string.kt_feed_title;
}
