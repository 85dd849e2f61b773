package com.elmetia.model;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The games offered in the game check of a stored account, with the key that the pick is sent with.
 */
public class GameListModel extends Pagination {
    private String verifyKey;

    public GameListModel() {
        super("games", GameItem.class);
    }

    @Override
    public void parse(JSONObject json) throws ReflectiveOperationException {
        // The parent reads the "games" array into GameItems. The verify key is sent back with the
        // picked position in loginWithGame.
        super.parse(json);
        verifyKey = json.optString("verify_key");
    }

    @SuppressWarnings("unchecked")
    public ArrayList<GameItem> getGames() {
        // The items are GameItems, since the constructor names that class.
        return getItems();
    }

    public String getVerifyKey() {
        return verifyKey;
    }
}
