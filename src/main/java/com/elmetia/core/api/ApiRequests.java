package com.elmetia.core.api;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.core.UrlBuilder;
import com.elmetia.data.parser.ContentListParser;
import com.elmetia.home.data.MainPageContent;
import com.elmetia.model.DeepLinkResult;
import com.elmetia.model.GameItem;
import com.elmetia.model.MessageItem;
import com.elmetia.model.Pagination;
import com.elmetia.model.UserItem;
import com.elmetia.network.request.NetRequests;
import com.elmetia.open.KTRewardItem;
import com.elmetia.result.model.RedeemResult;

/**
 * The community's own requests: the game's settings, the store, the home page, and the message
 * box with its notices. The message calls carry the session: each player has a box of their own.
 */
public class ApiRequests {
    /**
     * The game's community settings; the listener gets their JSON.
     */
    public static int requestSettings(KTNetRequestListener listener) {
        // The boolean is true on the message calls, which carry the session, and false here.
        return NetRequests.send(NetRequests.createRequest(UrlBuilder.buildUrl("game/settings"), false, listener));
    }

    /**
     * One page of the store's games, 15 a page.
     */
    public static int getStoreContent(int page, KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("game/store/list"), false, listener);
        request.addParameter("pageindex", page);
        // The page size is fixed at 15, and callers cannot change it.
        request.addParameter("pagesize", 15);
        // The games are read from the reply's "games" key.
        request.setSuccessObject(new Pagination("games", GameItem.class));
        return NetRequests.send(request);
    }

    /**
     * The home page: MainPageContent.
     */
    public static int requestMainPage(KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("game/mainpage"), false, listener);
        request.setSuccessClass(MainPageContent.class);
        return NetRequests.send(request);
    }

    /**
     * What came since the message of the given id: the listener gets the reply's JSON, with
     * "last_id" (the newest id), "count" (the new unread messages) and "notices" (the new ones).
     */
    public static int queryNewMessages(String lastMsgId, KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("game/message/query"), true, listener);
        // The id goes as a string, just as the server's "last_id" comes back.
        request.addParameter("last_id", lastMsgId);
        return NetRequests.send(request);
    }

    /**
     * A page of the box, newest first, from the server's cursor (0 for the first page):
     * ContentListParser of MessageItems.
     */
    public static int listMessages(int cursor, int count, KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("game/message/list"), true, listener);
        // Pass 0 for the first page, then the nextCursor of the page before.
        request.addParameter("cursor", cursor);
        request.addParameter("count", count);
        // The messages are read from "messages", and the next cursor comes from "next_cursor".
        request.setSuccessObject(new ContentListParser("messages", MessageItem.class));
        return NetRequests.send(request);
    }

    /**
     * @param msgIds the ids, separated by commas (",12,15" as well)
     */
    public static int markMessagesRead(String msgIds, KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("game/message/read"), true, listener);
        // Method 1, as on every call here that changes the box or claims something. The queries
        // keep the default.
        request.setHttpMethod(1);
        request.addParameter("msg_ids", msgIds);
        return NetRequests.send(request);
    }

    /**
     * For one id: the same request as markMessagesRead.
     */
    public static int readMessages(String msgId, KTNetRequestListener listener) {
        return markMessagesRead(msgId, listener);
    }

    public static int clearMessages(KTNetRequestListener listener) {
        // Empties the whole box; it takes no ids.
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("game/message/clear"), true, listener);
        request.setHttpMethod(1);
        return NetRequests.send(request);
    }

    public static int deleteMessage(String msgId, KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("game/message/delete"), true, listener);
        request.setHttpMethod(1);
        request.addParameter("msg_id", msgId);
        return NetRequests.send(request);
    }

    /**
     * Claims the reward of a message or notice: RedeemResult, with the rewards.
     */
    public static int requestRewards(String msgId, KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("game/message/reward"), true, listener);
        request.setHttpMethod(1);
        request.addParameter("msg_id", msgId);
        // The granted rewards are read from the reply's "contents" key.
        request.setSuccessObject(new RedeemResult("contents", KTRewardItem.class));
        return NetRequests.send(request);
    }

    /**
     * Redeems the deep link of a message or notice: DeepLinkResult.
     */
    public static int requestDeepLink(String msgId, String deviceId, KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("game/message/deeplink"), true, listener);
        request.setHttpMethod(1);
        request.addParameter("msg_id", msgId);
        // The device id goes with the claim of the link.
        request.addParameter("device_id", deviceId);
        request.setSuccessClass(DeepLinkResult.class);
        return NetRequests.send(request);
    }

    /**
     * Players picked at random: Pagination of UserItems.
     */
    public static int getRandomUsers(int count, KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("game/user/random"), false, listener);
        request.addParameter("count", count);
        // The users are read from the reply's "users" key.
        request.setSuccessObject(new Pagination("users", UserItem.class));
        return NetRequests.send(request);
    }
}
