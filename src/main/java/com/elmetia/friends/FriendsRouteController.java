/*
 * Picks what the friends tab shows. A logged-out user gets a login prompt in the friends style. A
 * logged-in user with no refresh flagged in FriendsContext gets the friends list at once, without
 * a request. When a refresh is flagged, the flag is cleared and the friend list is fetched. The
 * reply chooses between the list and recommendations, and only recommendations are pushed rather
 * than set.
 */
package com.elmetia.friends;

import android.content.Intent;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.chat.ui.KTChatLoginController;
import com.elmetia.core.AppContext;
import com.elmetia.core.SettingsStore;
import com.elmetia.core.ui.ControllerLifecycle;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.friend.FriendsContext;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.model.Pagination;
import com.elmetia.tools.Tools;
import com.elmetia.widget.ControllerManager;

import java.util.HashMap;

public class FriendsRouteController extends ControllerLifecycle {
	public FriendsRouteController(ControllerManager mainControllerManager, ControllerManager secondaryControllerManager) {
		super(mainControllerManager, secondaryControllerManager);
	}

	@Override
	protected void onStart() {
		if (LoginManager.isLoggedIn()) {
			if (FriendsContext.needsRefresh()) {
				// The flag is cleared before the request goes out, so a second start while it is
				// pending takes the no-request branch; a failed reply does not set it again.
				FriendsContext.setNeedsRefresh(false);
				ControllerStack.showLoading();
				int taskId = FriendApi.listFriends(new KTNetRequestListener() {
					@Override
					public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
						ControllerStack.hideLoading();
						if (success) {
							Pagination pagination = (Pagination) successObj;

							// friends, pending requests or new activity all lead to the friends list
							boolean hasFriends = pagination.getTotalCount() > 0;
							if (!hasFriends) {
								// For example, with 0 friends and a badge count of 2 the list
								// shows; with 0 friends, a badge of 0 and no type 4 message,
								// recommendations show.
								int requestCount = Tools.getBadgeCount(AppContext.getContext());
								hasFriends = requestCount > 0;
							}
							if (!hasFriends) {
								hasFriends = SettingsStore.hasNewMessage(4);
							}
							if (hasFriends) {
								HashMap<String, Object> params = new HashMap<String, Object>();
								// Only this path hands the fetched page to the list; the failure
								// and no-request paths pass null params.
								params.put("pagination", pagination);
								FriendsListController fragment = new FriendsListController(AppContext.getContext(), new Intent(), params);
								setController(fragment, null, null, 1);
							} else {
								RecommendFriendsFragment recommendFriendsController = new RecommendFriendsFragment(AppContext.getContext(), null);
								// Recommendations are pushed on top rather than replacing the
								// content as the other branches do.
								pushController(recommendFriendsController, null, null);
							}
						} else {
							FriendsListController fragment = new FriendsListController(AppContext.getContext(), new Intent(), null);
							setController(fragment, null, null, 1);
						}
					}
				});
				// The request's task id is tagged on this route.
				addRouteTag(taskId);
			} else {
				FriendsListController fragment = new FriendsListController(AppContext.getContext(), new Intent(), null);
				setController(fragment, null, null, 1);
			}
		} else {
			Intent loginIntent = new Intent();
			loginIntent.putExtra(KTChatLoginController.INTENT_KEY_STYLE, KTChatLoginController.STYLE_FRIENDS);
			LoginPromptController loginPromptController = new LoginPromptController(AppContext.getContext(), loginIntent);
			setController(loginPromptController, null, null, 1);
		}
	}
}
