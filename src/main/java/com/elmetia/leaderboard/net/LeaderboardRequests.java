/*
 * Builds and sends the HTTP requests for leaderboard queries and score submission. Each method
 * creates a request through NetRequests.createRequest with a URL from UrlBuilder, adds form
 * parameters, and attaches a ResultParser on the "leaderboards" key with LeaderboardItem as the
 * success object. It then returns the int that NetRequests.send produces. Two paging schemes are
 * used, cursor/count and pageindex/pagesize. The user id either comes from the caller or is read
 * from LoginManager when someone is logged in.
 */
package com.elmetia.leaderboard.net;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.core.UrlBuilder;
import com.elmetia.data.parser.ResultParser;
import com.elmetia.login.LoginManager;
import com.elmetia.model.LeaderboardItem;
import com.elmetia.network.request.NetRequests;

/**
 * Stateless static helpers; LeaderboardService calls them and turns the parsed result into a
 * paginator.
 */
public class LeaderboardRequests {
	
	/**
	 * user_id and type are added only when non-null. The int cursor and count are sent as decimal
	 * strings, so cursor 20 and count 10 become "20" and "10".
	 */
	public static int queryUserLeaderboard(String user_id, String leaderboard_id, String type, int cursor, int count, KTNetRequestListener listener) {
		KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("leaderboard/users/list"), false, listener);
		if (user_id != null) {
			request.addParameter("user_id", user_id);
		}
		request.addParameter("leaderboard_id", leaderboard_id);
		if (type != null) {
			request.addParameter("type", type);
		}
		request.addParameter("cursor", cursor + "");
		request.addParameter("count", count + "");
		request.setSuccessObject(new ResultParser("leaderboards", LeaderboardItem.class));
		return NetRequests.send(request);
	}
	
	public static int queryFriendsLeaderboardLast(String leaderboard_id, int cursor, int count, KTNetRequestListener listener) {
		// The friends endpoints pass true to NetRequests.createRequest where the user endpoints pass
		// false.
		KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("leaderboard/friends/list/last"), true, listener);
		// When logged out, no user_id parameter is sent at all, rather than an empty one.
		if (LoginManager.isLoggedIn()) {
			request.addParameter("user_id", LoginManager.getCurrentUser().userId);
		}
		request.addParameter("leaderboard_id", leaderboard_id);
		// Passes the int values straight to addParameter, while queryUserLeaderboard converts them
		// to strings first.
		request.addParameter("cursor", cursor);
		request.addParameter("count", count);
		request.setSuccessObject(new ResultParser("leaderboards", LeaderboardItem.class));
		return NetRequests.send(request);
	}
	
	@Deprecated
	public static int queryUserLeaderboardLegacy(String user_id, String leaderboard_id, int pageindex, int pagesize, KTNetRequestListener listener) {
		KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("leaderboard/users/list/last"), false, listener);
		// Unlike the other methods, user_id is added without a null check, so a logged-out caller
		// passes null through to addParameter.
		request.addParameter("user_id", user_id);
		request.addParameter("leaderboard_id", leaderboard_id);
		// Uses the pageindex/pagesize names with the same "leaderboard/users/list/last" endpoint
		// that queryUserLeaderboardPage calls with cursor/count.
		request.addParameter("pageindex", pageindex);
		request.addParameter("pagesize", pagesize);
		request.setSuccessObject(new ResultParser("leaderboards", LeaderboardItem.class));
		return NetRequests.send(request);
	}
	
	public static int queryUserLeaderboardPage(String leaderboard_id, int cursor, int count, KTNetRequestListener listener) {
		KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("leaderboard/users/list/last"), false, listener);
		// Reads the user id from the login state instead of taking it from the caller.
		if (LoginManager.isLoggedIn()) {
			request.addParameter("user_id", LoginManager.getCurrentUser().userId);
		}
		request.addParameter("leaderboard_id", leaderboard_id);
		request.addParameter("cursor", cursor);
		request.addParameter("count", count);
		request.setSuccessObject(new ResultParser("leaderboards", LeaderboardItem.class));
		return NetRequests.send(request);
	}
	
	/**
	 * cursor and count arrive already as strings; getFriendsLeaderboardPage builds them with int +
	 * "", so cursor 0 becomes "0".
	 */
	public static int queryFriendsLeaderboard(String leaderboard_id, String type, String cursor, String count, KTNetRequestListener listener) {
		KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("leaderboard/friends/list"), true, listener);
		if (LoginManager.isLoggedIn()) {
			request.addParameter("user_id", LoginManager.getCurrentUser().userId);
		}
		request.addParameter("leaderboard_id", leaderboard_id);
		// The only shown caller passes a null type, so in that path the type parameter is left
		// out.
		if (type != null) {
			request.addParameter("type", type);
		}
		request.addParameter("cursor", cursor);
		request.addParameter("count", count);
		request.setSuccessObject(new ResultParser("leaderboards", LeaderboardItem.class));
		return NetRequests.send(request);
	}

	@Deprecated
	public static int queryUserLeaderboardPaged(String leaderboard_id, String type, String cursor, String count, KTNetRequestListener listener) {
		// Same endpoint as queryUserLeaderboard, but the parameter names differ, as the pageindex
		// and pagesize lines below show.
		KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("leaderboard/users/list"), false, listener);
		if (LoginManager.isLoggedIn()) {
			request.addParameter("user_id", LoginManager.getCurrentUser().userId);
		}
		request.addParameter("leaderboard_id", leaderboard_id);
		if (type != null) {
			request.addParameter("type", type);
		}
		// The string named cursor is sent as pageindex and count as pagesize, so the server reads
		// them as page number and page size.
		request.addParameter("pageindex", cursor);
		request.addParameter("pagesize", count);
		request.setSuccessObject(new ResultParser("leaderboards", LeaderboardItem.class));
		return NetRequests.send(request);
	}
	
	public static int submitScore(String leaderboard_id, String scores, KTNetRequestListener listener) {
		KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("leaderboard/score/submit"), true, listener);
		request.addParameter("leaderboard_id", leaderboard_id);
		// The score comes in as text; LeaderboardService.reportScore converts its long with
		// String.valueOf, so 1500 is sent as "1500".
		request.addParameter("scores", scores);
		
		// No other method here calls setHttpMethod; what the value 1 selects is defined by
		// KTNetRequest.
		request.setHttpMethod(1);
		// The success object is a leaderboard ResultParser here too, even though
		// LeaderboardService.reportScore ignores the result on success.
		request.setSuccessObject(new ResultParser("leaderboards", LeaderboardItem.class));
		return NetRequests.send(request);
	}
}
