package com.elmetia.account.api;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.core.UrlBuilder;
import com.elmetia.network.request.NetRequests;

/**
 * The account requests of the sign-in and profile screens; each returns the request's tag.
 */
public class AccountApi {
    /**
     * Asks the server to send a verification code to a phone.
     * @param type 0 sign-in, 1 binding, 2 registration
     */
    public static int requestVerifyCode(String dialCode, String phone, int type, KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("account/verifycode/request"), false, listener);
        request.addParameter("dial_code", dialCode);
        request.addParameter("phone", phone);
        request.addParameter("type", type);
        request.setHttpMethod(1);
        return NetRequests.send(request);
    }

    public static int registerByPhone(String dialCode, String phone, String password, String code, KTNetRequestListener listener) {
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("account/phone/register"), false, listener);
        request.addParameter("dial_code", dialCode);
        request.addParameter("phone", phone);
        request.addParameter("password", password);
        request.addParameter("code", code);
        request.setHttpMethod(1);
        return NetRequests.send(request);
    }
}
