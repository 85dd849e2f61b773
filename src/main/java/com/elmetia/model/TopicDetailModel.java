package com.elmetia.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A topic of the forum: its author, text, images and counts.
 */
public class TopicDetailModel extends BaseModel {
    public long topicId;
    public int categoryId;
    /**
     * The first line of the text.
     */
    public String title;
    public String content;
    public ArrayList<String> imageUrls = new ArrayList<String>();
    public UserProfile user = new UserProfile();
    public int replyCount;
    public int likeCount;
    /**
     * A locked topic takes no replies.
     */
    public boolean locked;
    /**
     * When it was posted, in milliseconds.
     */
    public long time;

    @Override
    public void parse(JSONObject json) {
        topicId = json.optLong("topic_id");
        categoryId = json.optInt("category_id");
        title = json.optString("title");
        content = json.optString("content");
        imageUrls = urls(json.optJSONArray("image_urls"));
        // A new object each time, so a UserProfile held from an earlier parse is left unchanged.
        user = new UserProfile();
        user.parse(json.optJSONObject("user") != null ? json.optJSONObject("user") : new JSONObject());
        replyCount = json.optInt("reply_count");
        likeCount = json.optInt("like_count");
        locked = json.optBoolean("locked");
        time = json.optLong("time");
    }

    /**
     * A null or missing array gives an empty list, never null.
     */
    static ArrayList<String> urls(JSONArray array) {
        ArrayList<String> urls = new ArrayList<String>();
        for (int i = 0; array != null && i < array.length(); i++) {
            // Entries keep the array's order.
            urls.add(array.optString(i));
        }
        return urls;
    }
}
