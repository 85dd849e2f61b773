/*
 * Runs the friends screen. On start it checks friend requests through FriendsContext, then builds
 * a FriendsController with an empty Intent and installs it. On pause it pauses FriendsContext.
 */
package com.elmetia.friends;

import android.content.Intent;

import com.elmetia.core.AppContext;
import com.elmetia.core.ui.ControllerLifecycle;
import com.elmetia.friend.FriendsContext;
import com.elmetia.widget.ControllerManager;

public class DetailController extends ControllerLifecycle{

	public DetailController(ControllerManager backHandler) {
		super(backHandler);
	}
	
	@Override
	protected void onStart() {
		FriendsContext.checkRequests();
		FriendsController page = new FriendsController(AppContext.getContext(), new Intent(), null);
		setController(page, null, null);
	}
	
	@Override
	public void onPause() {
	    // FriendsContext is paused before the base pause runs.
	    FriendsContext.pause();
	    super.onPause();
	}
}
