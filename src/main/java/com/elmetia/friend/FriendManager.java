/*
 * Wraps FriendApi's friend calls for callers that hold KTFriendship listeners, and tracks friend
 * changes between window closes. addFriends and getFriends each queue one request, turn the parsed
 * reply into the listener's result form and record a usage event as soon as the request is sent.
 * observeFriendEvents registers one Observer for three notification names. The friend-delete and
 * request-accepted events OR bits into the shared static pendingFlags. A window-closed event
 * clears those bits and sends empty message 0 to the handler only if any bit was set.
 */
package com.elmetia.friend;

import android.os.Handler;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.core.AppContext;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.model.AccountState;
import com.elmetia.model.FriendRequestResult;
import com.elmetia.model.Pagination;
import com.elmetia.model.UserProfile;
import com.elmetia.open.KTError;
import com.elmetia.open.KTFriendship;
import com.elmetia.open.KTUser;
import com.elmetia.res.R;
import com.elmetia.tools.ErrorUtils;
import com.elmetia.usage.UsageTracker;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class FriendManager {

    // bit flags of friend changes seen since the window was last closed
    public static int pendingFlags = 0;

    public static final void addPendingFlag(int bit){
    	// OR keeps earlier bits, so a delete (2) followed by an accept (1) leaves 3 until the next
    	// window close.
    	pendingFlags |= bit;
    }
    
	public static void addFriends(ArrayList<String> targetUserIds,
			final KTFriendship.OnAddFriendsListener listener) {
		// A null listener also lets the request go out even when ElmeTia is not available. The
		// reply then goes unheard.
		if (AccountState.isAvailable() || listener == null) {
			// Joins the ids with commas and then drops the trailing one: ["a","b"] builds "a,b,"
			// and then "a,b". An empty list sends an empty string.
			String userIds = "";
			for (String userId : targetUserIds) {
				userIds += userId + ",";
			}
			if (userIds.length() > 0) {
				userIds = userIds.substring(0, userIds.length() - 1);
			}

			FriendApi.requestFriendship(userIds, new KTNetRequestListener() {

				@Override
				public void onNetRequestComplete(KTNetRequest request,
						boolean success, Object successObj, Object failureObj) {
					if (listener == null) {
						return;
					}
					// The cast expects the FriendRequestResult that requestFriendship asks for,
					// but the value can be null, so each use below checks it.
					FriendRequestResult model = (FriendRequestResult) successObj;
					// Success is reported only when the server says at least one user was added; a
					// reply with addedCount 0 falls to the failure branch.
					if (success && model != null && model.addedCount != 0) {
						listener.onAddFriendResult(success, model.addedCount, null);
					} else {
						KTError error = (KTError) failureObj;
						// A reply with no error but zero users added gets a code-0 error carrying
						// the localized add_friend_failed text, so the listener still receives a
						// reason.
						if (error == null && model != null && model.addedCount == 0) {
							error = new KTError(0, AppContext.getContext().getResources()
									.getString(R.string.add_friend_failed));
						}
						// The count comes from the reply when there is one, else 0.
						listener.onAddFriendResult(false,
								model != null ? model.addedCount : 0, error);
					}
				}
			});

			// Recorded right after the request is queued, before any reply arrives, and only on
			// the path that sends it.
			UsageTracker.record(AppContext.getContext());
		} else {
			// Reached only with a non-null listener, since a null one takes the branch above; no
			// request is sent here.
			listener.onAddFriendResult(false, 0, ErrorUtils.unavailableError());
		}

	}

    
    
	public static void getFriends(final KTFriendship.OnGetFriendsListener listener) {
        FriendApi.listFriends(new KTNetRequestListener() {
            
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success,
                    Object successObj, Object failureObj) {
                if(success){
                    Pagination pagination = (Pagination) successObj;
                    ArrayList<KTUser> users = new ArrayList<KTUser>();
                    
                    // Every item is cast to UserProfile, which matches the Pagination of UserProfile
                    // that listFriends sets up.
                    for(Object user:pagination.getItems())
                    {
                    	UserProfile u = (UserProfile) user; 
                    	users.add(u.toKTUser());
                    }
                    
                    // The count passed is the size of the list built here, that is, the number of
                    // items in this reply.
                    listener.onGetFriendsResult(success, users,users.size(), null);
                }else{
                	// On failure the list is null, the count is 0, and the error is the request's
                	// failure object cast to KTError.
                	listener.onGetFriendsResult(success, null, 0, (KTError)failureObj);
                }                
            }
        });
        
        UsageTracker.record(AppContext.getContext());
	}
    
    
    /*
     * observe events so we know notifications are changed.
     */
    public static final void observeFriendEvents(final Handler handler){
        Observer observer = new Observer() {
            
            @Override
            public void update(Observable observable, Object data) {
                if (data == null || !(data instanceof Notification)) {
					return;
				}
                
                Notification notification = (Notification) data;
                final String notificationName = notification.name;
                // A close with no pending bits sends nothing. Otherwise the bits are cleared
                // first, even with no handler, so each batch of changes signals at most once.
                if("com.elmetia.windows.closed".equals(notificationName)){
                    if(pendingFlags != 0){
                        pendingFlags = 0;
                        if(handler != null){
                            handler.sendEmptyMessage(0);
                        }
                    }
                }
                else if("com.elmetia.notification.friend.delete".equals(notificationName)){
                    addPendingFlag(2);
                }
                else if("com.elmetia.notification.friend.request.accepted".equals(notificationName)){
                	addPendingFlag(1);
                }
            }
        };
        
        // Each call registers a new observer for the three names.
        NotificationCenter.addObserver(observer, "com.elmetia.windows.closed");
        NotificationCenter.addObserver(observer, "com.elmetia.notification.friend.delete");
        NotificationCenter.addObserver(observer, "com.elmetia.notification.friend.request.accepted");
    }
    
}
