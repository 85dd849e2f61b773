package com.elmetia.model;

import org.json.JSONObject;

/**
 * A game of the store or of a player: its name, icon and page.
 */
public class GameItem extends BaseModel {
    public String gameId;
    public String name;
    private String iconUrl;
    private String url;

    @Override
    public void parse(JSONObject json) {
        // The id comes from the "id" key.
        gameId = json.optString("id");
        name = json.optString("name");
        // The icon and page are read-only outside, through their getters.
        iconUrl = json.optString("icon_url");
        url = json.optString("url");
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getUrl() {
        return url;
    }
}
