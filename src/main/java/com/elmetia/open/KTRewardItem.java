package com.elmetia.open;

import com.elmetia.model.BaseModel;

import org.json.JSONObject;

/**
 * A reward that the game hands to the player: which item, its name, and how many.
 */
public class KTRewardItem extends BaseModel {
    public String id;
    public String name;
    public int count;

    @Override
    public void parse(JSONObject json) {
        id = json.optString("id", null);
        name = json.optString("name", null);
        // A missing count gives 0; a missing id or name gives null.
        count = json.optInt("count");
    }
}
