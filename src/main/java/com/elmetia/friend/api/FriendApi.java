/*
 * Builds and sends one network request per friend, user, location and chat endpoint. Each method
 * creates a KTNetRequest from a path passed to UrlBuilder.buildUrl, a flag and the caller's
 * listener, then adds its parameters. Most calls also say how to parse the reply, either as a
 * single model class or as a Pagination holding a named list of items. The methods keep no state
 * of their own; each returns the int from NetRequests.send, and the parsed reply or error reaches
 * the listener passed in. The friendship changes and both uploads set method code 1, as do
 * listSnsFriends and reportChatActive.
 */
package com.elmetia.friend.api;

import android.text.TextUtils;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.core.UrlBuilder;
import com.elmetia.model.ActionItem;
import com.elmetia.model.AddressBookResult;
import com.elmetia.model.FriendRequestItem;
import com.elmetia.model.FriendRequestResult;
import com.elmetia.model.FriendshipAccepted;
import com.elmetia.model.FriendshipStatus;
import com.elmetia.model.GameItem;
import com.elmetia.model.NearbyUser;
import com.elmetia.model.Pagination;
import com.elmetia.model.SimpleResult;
import com.elmetia.model.UserProfile;
import com.elmetia.network.request.NetRequests;

public class FriendApi {

	/**
	 * Sends friend-request
	 * 
	 * @param target_user_id
	 */
	public static int requestFriendship(String target_user_id,
			KTNetRequestListener networkListener) {
		KTNetRequest request = NetRequests.createRequest(
				UrlBuilder.buildUrl("friendlist/friendships/request"), true,
				networkListener);
		// The value may hold several ids joined by commas, as FriendManager.addFriends builds it.
		request.addParameter("target_user_id", target_user_id);
		request.setHttpMethod(1);
		// FriendManager.addFriends reads addedCount from this parsed result to decide success.
		request.setSuccessClass(FriendRequestResult.class);
		return NetRequests.send(request);
	}

	/**
	 * Retrieve my friends
	 * 
	 * @param networkListener
	 */
	public static int listFriends(KTNetRequestListener networkListener) {
		KTNetRequest request = NetRequests.createRequest(
				UrlBuilder.buildUrl("friendlist/friends/list_by"), true,
				networkListener);
		// joingame is fixed at 0 here, as in listFriendsByUser and listSnsFriends.
		request.addParameter("joingame", 0);
		// Items are parsed as UserProfile under the key "users", which is what
		// FriendManager.getFriends casts each item to.
		request.setSuccessObject(new Pagination("users", UserProfile.class));
		return NetRequests.send(request);
	}
	
	/**
     * api for list_by_user
     * 
     */
	public static int listFriendsByUser(String userId,
			KTNetRequestListener networkListener) {
		KTNetRequest request = NetRequests.createRequest(
				UrlBuilder.buildUrl("friendlist/friends/list_by"), true,
				networkListener);

		// A null or empty id leaves target_user_id out, so the request matches listFriends: same
		// path, joingame 0 and the same reply shape.
		if (!TextUtils.isEmpty(userId))
			request.addParameter("target_user_id", userId);

		request.addParameter("joingame", 0);
		request.setSuccessObject(new Pagination("users", UserProfile.class));
		return NetRequests.send(request);
	}
	
	/**
	 * Get users specified by param count, userType and specify, which is defined for common use.
	 * @param count
	 * @param userType
	 * @param specify
	 */
	public static int listSpecifiedUsers(String count, String userType,
			String specify, KTNetRequestListener networkListener) {
		KTNetRequest request = NetRequests.createRequest(
				UrlBuilder.buildUrl("friendlist/user/specify"), true, networkListener);
		// The three values go out as given, with no check for null or empty.
		request.addParameter("count", count);
		request.addParameter("user_type", userType);
		request.addParameter("specify", specify);
		request.setSuccessObject(new Pagination("users", UserProfile.class));
		return NetRequests.send(request);
	}
	
    /**
     * api for user search
     * 
     */
    public static int searchUsers(final String keyword, final String cursor, 
    		final String count, final String time, KTNetRequestListener listener) {
		KTNetRequest request = NetRequests.createRequest(
				UrlBuilder.buildUrl("friendlist/user/search"), true, listener);

		request.addParameter("keyword", keyword);
		// The paging values are strings and pass through unchanged, whereas listFriendActions
		// sends cursor and count as numbers.
		request.addParameter("cursor", cursor);
		request.addParameter("count", count);
		request.addParameter("time", time);

		request.setSuccessObject(new Pagination("users", UserProfile.class));
		return NetRequests.send(request);
	}
    
    /**
     * api for recommended users
     * 
     */
	public static int listRecommendedUsers(int limit, KTNetRequestListener listener) {
		KTNetRequest request = NetRequests.createRequest(
				UrlBuilder.buildUrl("friendlist/user/recommend"), true, listener);

		// A limit of 0 sends no count parameter at all; any other value, negative included, is
		// sent as is.
		if (limit != 0) {
			request.addParameter("count", limit);
		}
		request.setSuccessObject(new Pagination("users", UserProfile.class));
		return NetRequests.send(request);
	}

	/**
	 * Retrieve the specified user's friendships
	 * 
	 */
	public static int showFriendship(String source_user_id, String target_user_id,
			KTNetRequestListener networkListener) {
		KTNetRequest request = NetRequests.createRequest(
				UrlBuilder.buildUrl("friendlist/friendships/show"), true,
				networkListener);
		request.addParameter("source_user_id", source_user_id);
		request.addParameter("target_user_id", target_user_id);		
		// This is the only request in this class that sets the sign-required extra.
		request.putExtra("sign-required", true);
		request.setSuccessClass(FriendshipStatus.class);
		return NetRequests.send(request);
	}
	
	public static int listUserGames(String user_id,
			KTNetRequestListener networkListener) {
		// This request, the lively list and the address book below pass false; the rest carry the
		// session, which names the user whose location or activity is reported.
		KTNetRequest request = NetRequests.createRequest(
				UrlBuilder.buildUrl("user/game/list"), false,
				networkListener);
		// Concatenation turns the id into text, so a null id is sent as the text "null".
		request.addParameter("user_id", ""+user_id);
		// Always asks for the first page of 30 games, with sortby, sorttype and time all 0.
		request.addParameter("pageindex", 0);
		request.addParameter("pagesize", 30);
		request.addParameter("sortby", 0);
		request.addParameter("sorttype", 0);
		request.addParameter("time", 0);
		// Unlike the user lists, the items sit under "games" and parse as GameItem.
		request.setSuccessObject(new Pagination("games", GameItem.class));
		return NetRequests.send(request);
	}
	
	/**
	 * 
	 * remove the friendship with the target user
	 * 
	 * @param target_user_id
	 * @param networkListener
	 */
	public static int removeFriendship(String target_user_id,
			KTNetRequestListener networkListener) {
		KTNetRequest request = NetRequests.createRequest(
				UrlBuilder.buildUrl("friendlist/friendships/remove"), true,
				networkListener);
		request.addParameter("target_user_id", target_user_id);
		request.setHttpMethod(1);
		// This is the only call in this class that sets neither a success class nor a success
		// object.
		return NetRequests.send(request);
	}

	/**
	 * Retrieve all friend actions
	 * 
	 * @param count
	 */
	public static int listFriendActions(final int cursor, int count,
			KTNetRequestListener networkListener) {
		KTNetRequest request = NetRequests.createRequest(
				UrlBuilder.buildUrl("friendlist/action/list"), true, networkListener);
		request.addParameter("cursor", cursor);
		// cursor goes in as a number, while count is turned into text first, so a count of 20 is
		// sent as "20".
		request.addParameter("count", "" + count);
		request.setSuccessObject(new Pagination(
				"actions", ActionItem.class));
		return NetRequests.send(request);
	}

	/**
	 * 
	 * accept a friend request
	 * 
	 * @param request_id
	 * @param networkListener
	 */

	public static int acceptFriendRequest(String request_id,
			KTNetRequestListener networkListener) {
		KTNetRequest request = NetRequests.createRequest(
				UrlBuilder.buildUrl("friendlist/friendships/accept"), true,
				networkListener);
		request.addParameter("request_id", request_id);
		request.setHttpMethod(1);
		// The reply parses as a single FriendshipAccepted.
		request.setSuccessClass(FriendshipAccepted.class);
		return NetRequests.send(request);
	}

	/**
	 * 
	 * deny a friend request
	 * 
	 * @param request_id
	 * @param networkListener
	 */
	public static int denyFriendRequest(String request_id,
			KTNetRequestListener networkListener) {
		KTNetRequest request = NetRequests.createRequest(
				UrlBuilder.buildUrl("friendlist/friendships/deny"), true,
				networkListener);
		request.addParameter("request_id", request_id);
		request.setHttpMethod(1);
		// Denying a request parses the reply as a Pagination of actions, the same shape
		// listFriendActions uses.
		request.setSuccessObject(new Pagination("actions", ActionItem.class));
		return NetRequests.send(request);
	}
	
	/**
	 * Deny all pending friend requests.
	 * 
	 * @param networkListener
	 */
	public static int denyAllFriendRequests(KTNetRequestListener networkListener) {
		KTNetRequest request = NetRequests.createRequest(
				UrlBuilder.buildUrl("friendlist/friendships/denyall"), true,
				networkListener);
		// Carries no parameters, only the method code and the reply shape it shares with
		// denyFriendRequest.
		request.setHttpMethod(1);
		request.setSuccessObject(new Pagination("actions", ActionItem.class));
		return NetRequests.send(request);
	}

	/**
	 * Retrieve friend request list
	 * 
	 * @param cursor
	 * @param count
	 */
	public static int listFriendRequests(int cursor, int count,
			long time, KTNetRequestListener networkListener) {
		KTNetRequest request = NetRequests.createRequest(
				UrlBuilder.buildUrl("friendlist/friendship_requests/list"), true,
				networkListener);

		// cursor and count are ints and time is a long; the reply lists FriendRequestItem entries
		// under "requests".
		request.addParameter("cursor", cursor);
		request.addParameter("count", count);
		request.addParameter("time", time);
		request.setSuccessObject(new Pagination("requests",
				FriendRequestItem.class));
		return NetRequests.send(request);
	}

	/**
	 * 
	 * @param snstype
	 *            SNS type
	 * @param ids
	 *            ID list, separated by ","
	 * @param networkListener
	 */
	public static int listSnsFriends(String snstype,
			String ids,
			KTNetRequestListener networkListener) {
		KTNetRequest request = NetRequests.createRequest(
				UrlBuilder.buildUrl("friendlist/sns_friends/list_by"), true,
				networkListener);
		// friend_type 1 and joingame 0 are fixed; ids is the caller's comma-separated list and is
		// sent unchanged alongside snstype.
		request.addParameter("joingame", 0);
		request.addParameter("friend_type", 1);
		request.addParameter("ids", ids);
		request.addParameter("snstype", snstype);
		request.setHttpMethod(1);
		request.setSuccessObject(new Pagination("users", UserProfile.class));
		return NetRequests.send(request);
	}

	/**
	 * api for checking new friend requests
	 * 
	 * @param time
	 * @param listener
	 */
	public static int checkFriendRequests(final long time,
			KTNetRequestListener listener) {
		KTNetRequest request = NetRequests.createRequest(
				UrlBuilder.buildUrl("friendlist/friendship_requests/check"), true, listener);
		// Only the caller's time is sent, as a long.
		request.addParameter("time", time);

		// The reply parses as a single FriendRequestItem, not as a list.
		request.setSuccessClass(FriendRequestItem.class);
		return NetRequests.send(request);
	}
	
	
	//get near by users 
    public static int listNearbyUsers(double longitude,double latitude, int count, KTNetRequestListener listener){
    	KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("game/user/nearby_list"), true, listener);
        // Coordinates are sent as doubles, longitude first, and results parse as NearbyUser rather
        // than UserProfile.
        request.addParameter("longitude", longitude);
        request.addParameter("latitude", latitude);
        request.addParameter("count", count);
        
    	request.setSuccessObject(new Pagination("users",NearbyUser.class));


    	return NetRequests.send(request);
   
    }
    
    public static int listLivelyUsers(int count, KTNetRequestListener listener){
    	// count is always sent here, even when 0, unlike listRecommendedUsers, which drops a zero
    	// limit.
    	KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("game/user/lively_list"), false, listener);        
        request.addParameter("count", count);
    	request.setSuccessObject(new Pagination("users",UserProfile.class));
    	return NetRequests.send(request);
    }
    
    /**
     * upload phonebook<br>
     * addressbook - address book entries, separated by ","
     * 
     * @param addressbook
     * @param listener
     */
    public static int uploadAddressBook(String addressbook,KTNetRequestListener listener){
        
    	KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("account/addressbook/upload"), false,listener);
    	// The address book is a single comma-separated string, sent unchanged.
    	request.addParameter("addressbook", addressbook);
    	request.setHttpMethod(1);
    	// The reply is a Pagination of AddressBookResult items under "users".
    	request.setSuccessObject(new Pagination("users",AddressBookResult.class));
    	
    	return NetRequests.send(request);
    	
    }
    
    public static int uploadLocation(double longitude, double latitude,KTNetRequestListener listener)
    {
    	KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("game/location/upload"), true,listener);
    	// Uses the same longitude and latitude parameter names as listNearbyUsers, but the reply
    	// parses as SimpleResult.
    	request.addParameter("longitude", longitude);
    	request.addParameter("latitude", latitude);
    	request.setHttpMethod(1);
    	request.setSuccessClass(SimpleResult.class);
    	return NetRequests.send(request);
    }
    
    public static int reportChatActive(KTNetRequestListener listener)
    {
    	// Sends no parameters; the reply parses as SimpleResult, like uploadLocation.
    	KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("chat/user/active"), true, listener);
    	request.setHttpMethod(1);
    	request.setSuccessClass(SimpleResult.class);
    	return NetRequests.send(request);
    }
}
