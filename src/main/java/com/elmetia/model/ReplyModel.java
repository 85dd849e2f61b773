package com.elmetia.model;

import org.json.JSONObject;

/**
 * A reply as a row of the topic list (a search hit), with the topic it answers.
 */
public class ReplyModel extends ReplyDataModel {
    public TopicDetailModel topic = new TopicDetailModel();

    @Override
    public void parse(JSONObject json) {
        super.parse(json);
        // A reply without a "topic" object parses an empty one, so topic keeps its defaults and is
        // never null.
        topic.parse(json.optJSONObject("topic") != null ? json.optJSONObject("topic") : new JSONObject());
    }
}
