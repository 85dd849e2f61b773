package com.elmetia.chat;

/**
 * Whom a chat session is with.
 */
public interface KTChatTarget {
    /**
     * For a KTChatUser this is the profile's userId; avatar and displayName give its avatarUrl and
     * nickname.
     */
    String getId();

    String avatar();

    String displayName();
}
