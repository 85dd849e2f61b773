/*
 * Reads one topic reply from server JSON; ReplyModel extends it with the answered topic.
 */
package com.elmetia.model;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A reply to a topic: its author, text, images and likes.
 */
public class ReplyDataModel extends BaseModel {
    public long replyId;
    public long topicId;
    public String content;
    public ArrayList<String> imageUrls = new ArrayList<String>();
    public UserProfile user = new UserProfile();
    public int likeCount;

    @Override
    public void parse(JSONObject json) {
        replyId = json.optLong("reply_id");
        topicId = json.optLong("topic_id");
        content = json.optString("content");
        // TopicDetailModel's helper turns a missing array into an empty list, never null.
        imageUrls = TopicDetailModel.urls(json.optJSONArray("image_urls"));
        user = new UserProfile();
        // A fresh profile on each parse; a missing "user" object parses as empty, leaving userId
        // null, so isAnonymous is true.
        user.parse(json.optJSONObject("user") != null ? json.optJSONObject("user") : new JSONObject());
        likeCount = json.optInt("like_count");
    }
}
