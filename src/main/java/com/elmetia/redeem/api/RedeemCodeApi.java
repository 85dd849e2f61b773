/*
 * Builds and sends the two redeem-code requests: one checks a code, and the other records its use
 * at a given time. Both send redeem_code with HTTP method 1 and expect a RedeemResult whose
 * contents parse as KTRewardItem. Each returns the tag from NetRequests.send so the caller can
 * register it.
 */
package com.elmetia.redeem.api;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.core.UrlBuilder;
import com.elmetia.network.request.NetRequests;
import com.elmetia.open.KTRewardItem;
import com.elmetia.result.model.RedeemResult;

public class RedeemCodeApi {

	public static int checkRedeemCode(String redeemCode, KTNetRequestListener listener) {
		String url = UrlBuilder.buildUrl("game/redeem/check");
		KTNetRequest request = NetRequests.createRequest(url, false, listener);
		request.addParameter("redeem_code", redeemCode);
		request.setSuccessObject(new RedeemResult("contents", KTRewardItem.class));
		request.setHttpMethod(1);
		return NetRequests.send(request);
	}

	public static int recordRedeemUsage(String redeemCode,long time, KTNetRequestListener listener) {
		String url = UrlBuilder.buildUrl("game/redeem/usage");
		// Differs from the check request in the second createRequest argument, which is true here
		// and false there, and also sends a time parameter.
		KTNetRequest request = NetRequests.createRequest(url, true, listener);
		request.addParameter("redeem_code", redeemCode);
		request.addParameter("time", time);
		request.setHttpMethod(1);
		request.setSuccessObject(new RedeemResult("contents", KTRewardItem.class));
		return NetRequests.send(request);
	}
}
