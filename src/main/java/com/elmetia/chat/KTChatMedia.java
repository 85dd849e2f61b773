package com.elmetia.chat;

/**
 * The picture of an image message: a local file or the server's address (path), and the local
 * file once the picture is downloaded (largeImagePath).
 */
public class KTChatMedia {
    /**
     * For a message being sent, a local file path. For a received one, the server address from
     * UrlBuilder.
     */
    public String path;
    public String largeImagePath;
}
