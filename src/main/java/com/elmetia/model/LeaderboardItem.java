/*
 * Reads one leaderboard row from server JSON; KTLeaderboardPaginator hands lists of these rows to
 * the game.
 */
package com.elmetia.model;

import org.json.JSONObject;

/**
 * One row of a leaderboard.
 */
public class LeaderboardItem extends BaseModel {
    public String userId;
    public String nickname;
    public String avatarUrl;
    public long score;
    public int rank;

    @Override
    public void parse(JSONObject json) {
        // Absent text keys leave null here; absent score and rank read as 0.
        userId = json.optString("user_id", null);
        nickname = json.optString("nickname", null);
        avatarUrl = json.optString("avatar_url", null);
        score = json.optLong("score");
        rank = json.optInt("rank");
    }
}
