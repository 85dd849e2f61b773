// Stand-in for the Kryptanium SDK's plug-in (outside code that no registry serves): a sign-in or
// share service that the game bundles, known by its name and the actions it supports.
package com.kryptanium.plugin;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class KTPlugin {
    private final String name;
    private final List<String> actions;

    public KTPlugin(String name, String... actions) {
        this.name = name;
        this.actions = Arrays.asList(actions);
    }

    public String getName(Context context) {
        return name;
    }

    public boolean supports(String action) {
        return actions.contains(action);
    }
}
