package com.elmetia.chat;

/**
 * What a user data message (type 4) carries.
 */
public class KTChatModel {
    /**
     * Two users became friends: who asked and who accepted.
     */
    public static class NewFriendshipNotification {
        public String senderId;
        public String receiverId;
    }
}
