/*
 * Groups the callbacks for a game's leaderboard calls; each one reports success, the board's id,
 * and either a result or a KTError.
 */
package com.elmetia.open;

/**
 * What a game hears of its leaderboard calls.
 */
public class KTLeaderboard {
    /**
     * The three list callbacks have the same parameters and differ only in name.
     */
    public interface OnGetLeaderboardListener {
        void onGetLeaderboardResult(boolean success, String leaderboardId, KTLeaderboardPaginator paginator, KTError error);
    }

    public interface OnGetFriendsLeaderboardListener {
        void onGetFriendsLeaderboardResult(boolean success, String leaderboardId, KTLeaderboardPaginator paginator, KTError error);
    }

    public interface OnGetGameLeaderboardListener {
        void onGetGameLeaderboardResult(boolean success, String leaderboardId, KTLeaderboardPaginator paginator, KTError error);
    }

    public interface OnReportScoreListener {
        /**
         * Passes the score back with the board id.
         */
        void onReportScoreResult(boolean success, String leaderboardId, long score, KTError error);
    }
}
