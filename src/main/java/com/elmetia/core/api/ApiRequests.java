package com.elmetia.core.api;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.core.UrlBuilder;
import com.elmetia.model.GameItem;
import com.elmetia.model.Pagination;
import com.elmetia.network.request.NetRequests;

/**
 * The community's own requests: the game's settings, the store and the home page.
 */
public class ApiRequests {
    /**
     * The game's community settings; the listener gets their JSON.
     */
    public static int requestSettings(KTNetRequestListener listener) {
        return NetRequests.send(NetRequests.createRequest(UrlBuilder.buildUrl("game/settings"), false, listener));
    }

    /**
     * One page of the store's games, 15 a page.
     */
    public static int getStoreContent(int page, KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("game/store/list"), false, listener);
        request.addParameter("pageindex", page);
        request.addParameter("pagesize", 15);
        request.setSuccessObject(new Pagination("games", GameItem.class));
        return NetRequests.send(request);
    }
}
