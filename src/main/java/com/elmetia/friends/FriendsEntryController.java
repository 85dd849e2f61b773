/*
 * Chooses the content for the friends-activities slot. A logged-out user gets a login prompt in
 * the activities style. A logged-in user triggers a friend-list request with a loading indicator.
 * A successful reply with at least one friend, or any failure, shows the topic list, and a
 * successful reply with no friends shows recommendations. Each result is set through setController
 * with a final argument of 1.
 */
package com.elmetia.friends;

import android.content.Intent;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.chat.ui.KTChatLoginController;
import com.elmetia.core.AppContext;
import com.elmetia.core.ui.ControllerLifecycle;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.model.Pagination;
import com.elmetia.widget.ControllerManager;

public class FriendsEntryController extends ControllerLifecycle {
	public FriendsEntryController(ControllerManager mainControllerManager, ControllerManager secondaryControllerManager) {
		super(mainControllerManager, secondaryControllerManager);
	}

	@Override
	protected void onStart() {
		if (LoginManager.isLoggedIn()) {
			ControllerStack.showLoading();
			int taskId = FriendApi.listFriends(new KTNetRequestListener() {
				@Override
				public void onNetRequestComplete(KTNetRequest request, boolean success, Object successObj, Object failureObj) {
					// Hidden before the branch so the indicator clears on success and failure
					// alike.
					ControllerStack.hideLoading();
					if (success) {
						Pagination pagination = (Pagination) successObj;
						// For example a total of 3 leads to the topic list and a total of 0 to
						// recommendations.
						boolean hasFriends = pagination.getTotalCount() > 0;
						if (hasFriends) {
							TopicListController feedsListController = new TopicListController(AppContext.getContext(), null, null);
							setController(feedsListController, null, null, 1);
						} else {
							RecommendFriendsFragment friendsController = new RecommendFriendsFragment(AppContext.getContext(), null);
							setController(friendsController, null, null, 1);
						}
					} else {
						// A failed request falls back to the topic list, not to recommendations.
						TopicListController fragment = new TopicListController(AppContext.getContext(), null, null);
						setController(fragment, null, null, 1);
					}
				}
			});
			// The request's task id is tagged on this route.
			addRouteTag(taskId);
		} else {
			Intent loginIntent = new Intent();
			loginIntent.putExtra(KTChatLoginController.INTENT_KEY_STYLE, KTChatLoginController.STYLE_FRIENDS_ACTIVITIES);
			LoginPromptController loginPromptController = new LoginPromptController(AppContext.getContext(), loginIntent);
			setController(loginPromptController, null, null, 1);
		}
	}
}
