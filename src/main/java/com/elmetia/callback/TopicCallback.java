package com.elmetia.callback;

/**
 * Told by a topic's page that the topic's data changed (a reply was deleted), so the page that
 * opened it can reload.
 */
public interface TopicCallback {
    void onDataChanged();
}
