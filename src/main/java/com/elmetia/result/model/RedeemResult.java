package com.elmetia.result.model;

import com.elmetia.model.Pagination;
import com.elmetia.model.BaseModel;

import org.json.JSONObject;

import java.util.List;

/**
 * A redeem code's reply: the rewards under the given key, the code they belong to, and the time
 * the client sent with a usage (the server answers it back). A claimed message's reply names the
 * message instead of a code.
 */
public class RedeemResult extends Pagination {
    @SuppressWarnings("unchecked")
    public final List<BaseModel> items = getItems();
    public String redeemCode;
    private long time;
    private String messageId;

    public RedeemResult(String key, Class<? extends BaseModel> modelClass) {
        super(key, modelClass);
    }

    @Override
    public void parse(JSONObject json) throws ReflectiveOperationException {
        super.parse(json);
        redeemCode = json.optString("redeem_code", null);
        time = json.optLong("time");
        // A reply for a code leaves messageId null, so containsMessage is false for it.
        messageId = json.optString("message_id", null);
    }

    /**
     * Whether the rewards are those of the given message.
     */
    public boolean containsMessage(String id) {
        return id != null && id.equals(messageId);
    }

    public List<BaseModel> getRewards() {
        return items;
    }

    public boolean matchesTime(long time) {
        // An exact match only; a reply with no "time" reads 0.
        return this.time == time;
    }
}
