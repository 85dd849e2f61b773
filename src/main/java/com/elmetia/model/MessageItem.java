package com.elmetia.model;

import org.json.JSONObject;

/**
 * A message of the message box, or a notice: its text and picture, its kind ("notification",
 * "reward", "deeplink", "link") and its state (status "0" unread, "1" read, "2" reward claimed or
 * link redeemed).
 */
public class MessageItem extends BaseModel {
    public String id;
    public String status;
    public String title;
    public String content;
    public String picture;
    public String type;
    public String downloadUrl;
    /**
     * The notice's own label for its button, if any.
     */
    public String buttonName;
    public String link;

    @Override
    public void parse(JSONObject json) {
        id = json.optString("id");
        // Status and type are strings; a missing status is "0" (unread) and a missing type is
        // "notification".
        status = json.optString("status", "0");
        title = json.optString("title");
        content = json.optString("content");
        // The optional fields below are null, not empty, when absent.
        picture = json.optString("picture", null);
        type = json.optString("type", "notification");
        downloadUrl = json.optString("download_url", null);
        buttonName = json.optString("button_name", null);
        link = json.optString("link", null);
    }
}
