/*
 * Holds three paged lists read from one JSON reply, each under its own key: "topics" and
 * "image_topics" as TopicDetailModel, "games" as GameItem. The getters return a list's items only
 * after parse has run.
 */
package com.elmetia.home.data;

import com.elmetia.model.GameItem;
import com.elmetia.model.Pagination;
import com.elmetia.model.TopicDetailModel;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The home page: the newest topics, the newest topics with images, and the games it promotes.
 */
public class MainPageContent {
    private final Pagination topics = new Pagination("topics", TopicDetailModel.class);
    private final Pagination imageTopics = new Pagination("image_topics", TopicDetailModel.class);
    private final Pagination games = new Pagination("games", GameItem.class);

    /**
     * Each Pagination reads only its own key from the same object; a reflection failure in one
     * stops the later ones from parsing.
     */
    public void parse(JSONObject json) throws ReflectiveOperationException {
        topics.parse(json);
        imageTopics.parse(json);
        games.parse(json);
    }

    /**
     * The unchecked cast relies on topics having been created with TopicDetailModel.class.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<TopicDetailModel> getTopics() {
        return topics.getItems();
    }

    @SuppressWarnings("unchecked")
    public ArrayList<TopicDetailModel> getImageTopics() {
        return imageTopics.getItems();
    }

    @SuppressWarnings("unchecked")
    public ArrayList<GameItem> getGames() {
        return games.getItems();
    }
}
