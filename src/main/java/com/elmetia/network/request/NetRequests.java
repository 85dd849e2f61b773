package com.elmetia.network.request;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.login.LoginManager;

/**
 * Makes, sends and cancels the community server's requests.
 */
public class NetRequests {
    /**
     * @param withSession whether the request carries the signed-in user's session
     */
    public static KTNetRequest createRequest(String url, boolean withSession, KTNetRequestListener listener) {
        KTNetRequest request = new KTNetRequest(url, listener);
        if (withSession) {
            // The session is read now, when the request is made, not when it is sent.
            request.addParameter("session", LoginManager.getSession());
        }
        return request;
    }

    /**
     * @return the tag that cancels the request
     */
    public static int send(KTNetRequest request) {
        // Nothing is kept here; the caller holds the tag to cancel.
        return request.send();
    }

    public static void cancel(int tag) {
        KTNetRequest.cancel(tag);
    }
}
