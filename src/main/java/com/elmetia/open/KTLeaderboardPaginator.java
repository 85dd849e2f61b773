package com.elmetia.open;

import com.elmetia.model.LeaderboardItem;

import java.util.ArrayList;

/**
 * A page of a leaderboard, ranked, with the number of entries of the whole board.
 */
public class KTLeaderboardPaginator {
    private final ArrayList<LeaderboardItem> items;
    private final long totalCount;

    public KTLeaderboardPaginator(ArrayList<LeaderboardItem> items, long totalCount) {
        // The list is kept as given, not copied, so a caller's later changes show in getItems.
        this.items = items;
        this.totalCount = totalCount;
    }

    public ArrayList<LeaderboardItem> getItems() {
        return items;
    }

    /**
     * Counts the whole board, so it can exceed getItems().size().
     */
    public long getTotalCount() {
        return totalCount;
    }
}
