package com.elmetia.share;

/**
 * What a share popup offers and shares: the text and image, and the usage events of a tap and of
 * a done share.
 */
public class ShareOptions {
    public String title;
    public String imageUrl;
    /**
     * Logged on the tap; successEvent is logged only after the plug-in reports success. Both carry
     * the channel.
     */
    public String clickEvent;
    public String successEvent;
    /**
     * Offers the SNS plug-ins that can post.
     */
    public boolean showSnsPlatforms;
    /**
     * Offers copying a link (the screens share no link, so none is offered).
     */
    public boolean showCopyLink;
}
