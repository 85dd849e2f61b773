package com.elmetia.chat;

/**
 * One chat message. recordId names it on this device from the moment it is sent or stored;
 * messageId is the server's id.
 */
public class KTChatMessage {
    public long time;
    public KTChatTarget sender;
    public KTChatTarget receiver;
    public String recordId;
    public String messageId;
    public String text;
    /**
     * 2 image, 3 text, 4 user data (text holds it as JSON).
     */
    public int type;
    /**
     * 1 received and unread, 2 received and read, 3 sending, 4 sent, 5 failed.
     */
    public int status;
    public KTChatMedia media;

    /**
     * Copies every field of other; sender, receiver and media end up as the same objects in both
     * messages, not copies.
     */
    public void copyValues(KTChatMessage other) {
        time = other.time;
        sender = other.sender;
        receiver = other.receiver;
        recordId = other.recordId;
        messageId = other.messageId;
        text = other.text;
        type = other.type;
        status = other.status;
        media = other.media;
    }
}
