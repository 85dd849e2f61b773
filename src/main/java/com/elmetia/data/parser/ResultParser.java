package com.elmetia.data.parser;

import com.elmetia.model.LeaderboardItem;
import com.elmetia.model.Pagination;
import com.elmetia.model.BaseModel;
import com.elmetia.open.KTLeaderboardPaginator;

import java.util.ArrayList;

/**
 * A list reply that a game receives: the leaderboards' rows, handed on as a KTLeaderboardPaginator.
 */
public class ResultParser extends Pagination {
    public ResultParser(String key, Class<? extends BaseModel> modelClass) {
        super(key, modelClass);
    }

    @SuppressWarnings("unchecked")
    public KTLeaderboardPaginator toPaginator() {
        // The items are taken as LeaderboardItems unchecked, so build this parser with that model
        // class. They are copied into a new list with the total count.
        return new KTLeaderboardPaginator(new ArrayList<LeaderboardItem>(getItems()), getTotalCount());
    }
}
