/*
 * Shows a paged list of store content. loadData fetches the current page through
 * ApiRequests.getStoreContent, turns each model into a ModelListItem and passes the rows to
 * showItems. The first page replaces the adapter and the items list, and later pages are appended
 * to that list. Every completed request, whether it succeeded or failed, ends in onPageLoaded so
 * the paging base class can update its state, unless the controller was destroyed first.
 */
package com.elmetia.feed;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.elmetia.core.ListAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.api.ApiRequests;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.core.ui.PagedListController;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.chat.item.ContentListItem;
import com.elmetia.chat.item.ModelListItem;
import com.elmetia.model.GameItem;
import com.elmetia.model.Pagination;
import com.elmetia.model.BaseModel;
import com.elmetia.res.values.Ids;
import com.elmetia.res.values.Layouts;
import com.elmetia.res.values.Strings;

import java.util.ArrayList;

public class FeedController extends PagedListController {
	/**
	 * Set when the first page arrives, appended to by later pages, and cleared on destroy.
	 */
	private ArrayList<ListItem>	items;

	public FeedController(Context context, Intent intent) {
		super(context, intent);
	}

	@Override
	protected int getLayoutId() {
		return Layouts.feedList;
	}

	@Override
	protected View createTitlebar(Context context) {
		TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
		options.showClose = true;
		options.title = context.getString(Strings.feedTitle);
		return TitleBarFactory.createTitleBar(context, this, options);
	}

	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		ListView listView = (ListView) view.findViewById(Ids.listView);
		// An empty adapter from the start, so the footer shows even when the first page fails.
		listView.setAdapter(new ListAdapter(context, listView, null));
		// The adapter is bound to paging only after it is set, and then the first page is
		// requested with the loading state showing.
		bindAdapter(listView);
		showLoading();
		loadData();
	}

	@Override
	public void onDestroy(Context context) {
		// A response that arrives after this is ignored by the isDestroyed check in the request
		// callback.
		items = null;
		super.onDestroy(context);
	}

	@Override
	protected void loadData() {
		int tag = ApiRequests.getStoreContent(getCurrentPage(), new KTNetRequestListener() {
			@Override
			public void onNetRequestComplete(KTNetRequest request, boolean success, Object data, Object errorInfo) {
				if (!FeedController.this.isDestroyed()) {
					// The page is read when the response arrives, not when the request was sent;
					// showItems uses it to choose between replacing and appending.
					int curPage = getCurrentPage();
					hideLoading();
					findPullRefreshView().onRefreshComplete();
					Pagination pagination = null;
					if (success) {
						// On success, data is expected to be a Pagination. A null one adds no rows
						// but still reaches onPageLoaded.
						pagination = (Pagination) data;
						if (pagination != null) {
							@SuppressWarnings("unchecked")
							ArrayList<BaseModel> models = pagination.getItems();
							showItems(buildItems(models), curPage);
						}
					} else {
						ErrorHandler.handleError(errorInfo);
					}
					// Reached on both outcomes. The second argument is true on failure, pagination
					// is null when the request failed or returned nothing, and 15 is passed as the
					// count argument.
					onPageLoaded(pagination, !success, 15);
				}
			}
		});
		this.addRequestTag(tag);
	}

	@SuppressWarnings("unchecked")
	private ArrayList<ListItem> buildItems(ArrayList<BaseModel> models) {
		ContentListItem item;
		int len = models == null ? 0 : models.size();
		ArrayList<ListItem> items = new ArrayList<ListItem>();

		for (int i = 0; i < len; i++) {
			item = new ModelListItem((GameItem) models.get(i), i);
			items.add(item);
		}
		return items;
	}

	private void showItems(ArrayList<ListItem> addItems, int page) {
		ListView listView = (ListView) this.getView().findViewById(Ids.listView);
		// First page: the new rows become items, and a fresh adapter replaces the current one.
		if (isFirstPage(page)) {
			this.items = addItems;
			ListAdapter adapter = new ListAdapter(this.getContext(), listView, items);
			listView.setAdapter(adapter);
		} else {
			// Later page: each new row is attached to the current adapter and added to items,
			// which must already be set by a first page, and then one refresh follows the loop.
			ListAdapter adapter = ListAdapter.from(listView);
			int len = addItems == null ? 0 : addItems.size();
			ListItem item;
			for (int i = 0; i < len; i++) {
				item = addItems.get(i);
				item.setAdapter(adapter);
				items.add(item);
			}
			adapter.refresh();
		}
	}

	@Override
	protected boolean canLoadNextPage() {
		// Shows the loading footer while more pages may come.
		((ListView) getView().findViewById(Ids.listView)).addFooterView(getFooterView());
		return true;
	}

	@Override
	protected boolean clearTitlebarListeners() {
		((ListView) getView().findViewById(Ids.listView)).removeFooterView(getFooterView());
		return true;
	}

	@Override
	public void onBackPressed(Context context) {
		backInVertical(context);
	}

	@Override
	public int[] viewsHasClickEvent() {
		return null;
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onRefresh() {
		super.onRefresh();
		dispatchPendingNotifications();
	}

	@Override
	public int[] adapterViewIds() {
		return new int[] { Ids.listView };
	}
}
