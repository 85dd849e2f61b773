/*
 * Shows a paged, pull-to-refresh list of the friends of one user profile, fetched with
 * FriendApi.listFriendsByUser. The profile and an "is_myprofile" flag come in through the
 * constructor, and the flag only picks the title. Each load captures the current page. Its
 * callback stops the spinners, turns the returned Pagination into UserListItem rows, and either
 * replaces the adapter on the first page or appends to it on later pages. Row actions with code 1
 * go to ErrorHandler.handleAction.
 */
package com.elmetia.profile;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.core.ListAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.core.ui.PagedListController;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.friend.api.FriendApi;
import com.elmetia.chat.item.UserListItem;
import com.elmetia.model.Pagination;
import com.elmetia.model.UserProfile;
import com.elmetia.model.BaseModel;
import com.elmetia.res.R;

import java.util.ArrayList;
import java.util.HashMap;

public class UserListController extends PagedListController implements ActionListener {

    private UserProfile model;

    private ListView listView;

    private boolean isMyProfile;

    private ArrayList<ListItem> items;

    public UserListController(Context context, Intent data, HashMap<String, Object> userInfo) {
        super(context, data);
        // The "model" entry must be a UserProfile, or the cast fails at construction.
        model = (UserProfile) userInfo.get("model");
        isMyProfile = data.getBooleanExtra("is_myprofile", false);
    }

    @Override
    protected void onViewCreated(Context context, final View view) {
        super.onViewCreated(context, view);
        listView = (ListView) view.findViewById( R.id.user_list_view );
        // The spinner is hidden in the request callback, on success and on failure alike.
        showLoading();
        loadData();
    }
    
    @Override
    protected int getLayoutId() {
        return R.layout.user_list;
    }

    @Override
	protected View createTitlebar(Context context) {
		TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
		options.showBack = true;
		
		if(isMyProfile) {
			options.title = context.getString(R.string.user_list_mine);
		} else {
			options.title = context.getString( R.string.user_list_other );
		}        
        return TitleBarFactory.createTitleBar(context, this, options);
	}

	@Override
    public void onDestroy(Context context) {
        model = null;
        // Closing this list sets the static needRefresh flag on UserProfileController.
        UserProfileController.needRefresh = true;
        items = null;
        super.onDestroy(context);
    }

    @Override
    protected void loadData() {
        requestUsers();
    }

    private void requestUsers() {
        // The page is captured before the request, so the response is shown for the page it was
        // asked for even if the current page moves on meanwhile.
        final int curPage = getCurrentPage();
        int tag = FriendApi.listFriendsByUser( model.getUserId(), new KTNetRequestListener() {
            
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success,
                    Object result, Object attch) {
                hideLoading();
                // Called on every response, so a pending pull-to-refresh always ends.
                findPullRefreshView().onRefreshComplete();
                if ( success ) {
                    Pagination pagination = (Pagination) result;
                    ArrayList<BaseModel> models = pagination.getItems();
                    showItems( buildItems( models ), curPage );
                    // The empty view is toggled only on the first page, from the total count
                    // rather than this page's size; later pages leave it as it is.
                    if( isFirstPage(curPage) ) {
                        if ( pagination.getTotalCount() <= 0 ) {
                            getView().findViewById( R.id.empty_view ).setVisibility(View.VISIBLE);
                        } else {
                            getView().findViewById( R.id.empty_view ).setVisibility(View.GONE);
                        }
                    }
                } else {
                    ErrorHandler.handleError( attch );
                }
            }
        });
        addRequestTag(tag);
    }
    
    private ArrayList<ListItem> buildItems( ArrayList<BaseModel> models ) {
        int len = 0;
        // A null list yields an empty result, so showItems still runs, and a first page with no
        // items clears the list.
        if ( models == null ) {
            len = 0;
        } else {
            len = models.size();
        }
        ArrayList<ListItem> items = new ArrayList<ListItem>();
        for (int i=0; i<len; i++) {
            // Each summary is cast to UserProfile, so the API must return that subtype or this
            // throws.
            UserProfile model = (UserProfile) models.get( i );
            UserListItem item = new UserListItem( this, model );
            items.add(item);
        }
        return items;
    }
    
    private void showItems( ArrayList<ListItem> addItems, int page ) {
        // The first page builds a new adapter over the new items. Later pages append to the
        // existing adapter, which an earlier first page must have set.
        if ( isFirstPage(page) ) {
            items = addItems;
            ListAdapter adapter = new ListAdapter( getContext(), listView, items );
            listView.setAdapter(adapter);
        } else {
            ListAdapter adapter = (ListAdapter) listView.getAdapter();
            adapter.addItems(addItems);
            adapter.refresh();
        }
        bindAdapter(listView);
    }
    
    @Override
    protected boolean canLoadNextPage() {
        // Always true, so this class never stops further page loads itself.
        return true;
    }

    @Override
    protected boolean clearTitlebarListeners() {
        return true;
    }

    @Override
    public int[] viewsHasClickEvent() {
        return null;
    }
    
    @Override
    public void onRefresh() {
        super.onRefresh();
        // The reload's callback completes the refresh.
        requestUsers();
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onAction(ListItem item, int action, Object obj) {
        // Only action 1 is handled; its object is passed to ErrorHandler.handleAction together
        // with this controller.
        switch ( action ) {
            case 1:
                ErrorHandler.handleAction(this, obj);
                break;
            default:
                break;
                
        }
    }

    @Override
    public int[] adapterViewIds() {
        return new int[] { R.id.user_list_view };
    }
}
