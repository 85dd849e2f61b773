package com.elmetia.model;

import org.json.JSONObject;

/**
 * The deep link that the server gives for a message or notice, for the game to follow.
 */
public class DeepLinkResult {
    public String deepLink;

    public void parse(JSONObject json) {
        // null, not an empty string, when the server gives none.
        deepLink = json.optString("deep_link", null);
    }
}
