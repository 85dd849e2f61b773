package com.elmetia.core;

import java.util.HashMap;

/**
 * Keeps what the player does and earns in the community.
 */
public class RewardManager {
    private static final HashMap<Integer, Integer> actions = new HashMap<Integer, Integer>();

    /**
     * Counts one action of the given kind (1: a screen shown).
     */
    public static synchronized void recordAction(int action) {
        Integer count = actions.get(action);
        actions.put(action, count == null ? 1 : count + 1);
    }
}
