package com.elmetia.core;

import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.open.KTRewardItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps what the player does and earns in the community, and hands the rewards to the game.
 */
public class RewardManager {
    /**
     * Posted when rewards reach the player; its data is the ArrayList&lt;KTRewardItem&gt; of them.
     */
    public static final String REWARDS_RECEIVED = "com.elmetia.notification.rewards.received";
    /**
     * The rewards delivered and not yet taken by the game, oldest first; the game clears what it
     * takes.
     */
    public static final ArrayList<KTRewardItem> pendingRewards = new ArrayList<KTRewardItem>();

    private static final HashMap<Integer, Integer> actions = new HashMap<Integer, Integer>();
    /**
     * The social network that each user last signed in with.
     */
    private static final HashMap<String, String> snsLogins = new HashMap<String, String>();
    private static final RewardManager instance = new RewardManager();

    public static RewardManager getInstance() {
        return instance;
    }

    /**
     * Counts one action of the given kind (1: a screen shown).
     */
    public static synchronized void recordAction(int action) {
        Integer count = actions.get(action);
        actions.put(action, count == null ? 1 : count + 1);
    }

    /**
     * Keeps the user's sign-in with a social network.
     */
    public synchronized void recordLogin(String userId, String snsType) {
        snsLogins.put(userId, snsType);
    }

    /**
     * Hands rewards that the server granted to the game: they join pendingRewards and the game
     * hears REWARDS_RECEIVED.
     */
    public void deliverRewards(ArrayList<KTRewardItem> rewards) {
        pendingRewards.addAll(rewards);
        Notification notification = new Notification(REWARDS_RECEIVED);
        notification.data = rewards;
        NotificationCenter.post(notification);
    }
}
