package com.elmetia.model;

import com.elmetia.chat.KTChatMessage;
import com.elmetia.core.ItemDataSource;

/**
 * A chat message behind a list row; the row says which of the message's ids names it.
 */
public abstract class MessageDataSource implements ItemDataSource {
    /**
     * Set once; getItemId is left to each subclass.
     */
    private final KTChatMessage message;

    public MessageDataSource(KTChatMessage message) {
        this.message = message;
    }

    public Object getModel() {
        return message;
    }
}
