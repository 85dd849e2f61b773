package com.elmetia.core;

import android.content.Context;

/**
 * The context that the screens build their views in: the Activity that the start opened.
 */
public class AppContext {
    private static Context context;

    /**
     * Must be set before any row builds a view or LocationHelper runs; until then getContext
     * returns null.
     */
    public static void setContext(Context context) {
        AppContext.context = context;
    }

    public static Context getContext() {
        return context;
    }
}
