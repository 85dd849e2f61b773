package com.elmetia.result.model;

import com.elmetia.model.Pagination;
import com.elmetia.model.UserSummary;

import org.json.JSONObject;

import java.util.List;

/**
 * A redeem code's reply: the rewards under the given key, the code they belong to, and the time
 * the client sent with a usage (the server answers it back).
 */
public class RedeemResult extends Pagination {
    @SuppressWarnings("unchecked")
    public final List<UserSummary> items = getItems();
    public String redeemCode;
    private long time;

    public RedeemResult(String key, Class<? extends UserSummary> modelClass) {
        super(key, modelClass);
    }

    @Override
    public void parse(JSONObject json) throws ReflectiveOperationException {
        super.parse(json);
        redeemCode = json.optString("redeem_code", null);
        time = json.optLong("time");
    }

    public boolean matchesTime(long time) {
        return this.time == time;
    }
}
