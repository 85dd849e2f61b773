/*
 * Shows a paged list of community topics for one category and switches the same ListView and
 * header bar between category listing and keyword search. Network callbacks from NetApi turn each
 * response into TopicItem or ReplyItem rows through buildItems. Those rows either replace the
 * adapter on the first page or are added to the existing list, and every callback then reports to
 * the paging base through onPageLoaded. isSearchMode picks which request loadData sends.
 * isSearchPending lets a search callback draw results only if no text edit cleared it first. A
 * pending publish request reopens the category picker shortly after each resume.
 */
package com.elmetia.report.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.DensityUtils;
import com.kryptanium.util.KTLog;
import com.elmetia.stats.StatsReporter;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.core.ui.PagedListController;
import com.elmetia.item.ReplyItem;
import com.elmetia.item.TopicItem;
import com.elmetia.model.AccountState;
import com.elmetia.model.ListModel;
import com.elmetia.model.Pagination;
import com.elmetia.model.ReplyModel;
import com.elmetia.model.TopicDetailModel;
import com.elmetia.model.BaseModel;
import com.elmetia.paging.Paginator;
import com.elmetia.open.KTError;
import com.elmetia.report.api.NetApi;
import com.elmetia.res.R;
import com.elmetia.tools.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class TopicListController extends PagedListController implements TextWatcher , ActionListener {
	
	/**
	 * Set true when a search is sent. The search callback draws results only while it is still
	 * true, then clears it, so typing during the request makes that response be dropped.
	 */
	private boolean isSearchPending;
	private ViewGroup headerView;
	/**
	 * Static, so every instance shares it. The constructor overwrites it from the intent and
	 * onCategorySelected changes it; loadData and the search button read it for their requests.
	 */
	public static int categoryId = 0;
	/**
	 * Paginator page info captured in onViewCreated. The search button resets it and installs it
	 * on the paginator so each new search starts from its own first page.
	 */
	private Paginator.PageInfo searchModel;
	/**
	 * True after showSearchResults and false after appendItems, a reset or a text edit. loadData
	 * uses it to choose between a search and a category request.
	 */
	private boolean isSearchMode;
	/**
	 * Rows behind the category adapter. The first page replaces the list and later pages add to
	 * it; loadTopics reads it to decide whether to report the load-more stat.
	 */
	private ArrayList<ListItem> topicItems;

	
	/**
	 * Last successful category response. resetSearch replays it to restore the category list
	 * without a new request; it stays null until the first successful load.
	 */
	private Pagination lastPagination;
	// shows the category picker shortly after the page resumes
	private Handler refreshHandler = new Handler(Looper.getMainLooper()){
		public void handleMessage(android.os.Message msg) {
			// The message is posted 300 ms after onResume, so the controller may already be
			// destroyed when it arrives.
			if (!isDestroyed()) {
				tryShowCategoryPicker();
			}};
	};

	/**
	 * Registers for login finish, login cancel, and topic or reply creation and deletion;
	 * handleNotification reacts to each of these.
	 */
	public TopicListController(Context context, Intent intent, HashMap<String, Object> data) {
		super(context, intent, data);

		// The extra key here is "category_id", while the picker below sends "category-id" to
		// TopicPublishPage; the two keys are not interchangeable.
		categoryId = intent.getIntExtra("category_id", 0);
		
		NotificationCenter.addObserver(this, "com.elmetia.notification.account.loginorregister.finish");
		NotificationCenter.addObserver(this, "elmetia.notification.community.deletedtopic");
        NotificationCenter.addObserver(this, "elmetia.notification.community.createdtopic");
        
        NotificationCenter.addObserver(this, "com.elmetia.notification.account.login.cancel");
        
        NotificationCenter.addObserver(this, "elmetia.notification.community.createdreply");
        NotificationCenter.addObserver(this, "elmetia.notification.community.deletedreply");
        
        setNavigationContentManager(ControllerStack.getInstance());
	}

	@Override
	protected View createRootView(Context context) {
		View view = super.createRootView(context);
		//设置headerview
		headerView = (ViewGroup) (((Activity)AppContext.getContext()).getLayoutInflater().inflate(R.layout.ktuimp_topic_list_header_bar, null));
		TextView UIKT_discussion_searchTextView = (TextView) headerView.findViewById(R.id.ktuimp_discussion_edittext_cancel);
		UIKT_discussion_searchTextView.setVisibility(View.GONE);

		bindSearchInput(headerView);
		ListView listView = (ListView)view.findViewById(R.id.ktuimp_discussion_topiclist);
		ErrorHandler.setupListView(listView);
		// The header is added as non-selectable (false) before onViewCreated sets any adapter, and
		// it stays hidden until appendItems shows it with the first category rows.
		listView.addHeaderView(headerView, null, false);
		headerView.setVisibility(View.GONE);
		return view;
	}
	
	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
		
		ListView listView = (ListView)view.findViewById(R.id.ktuimp_discussion_topiclist);
		setEmptyAdapter(view);
		bindAdapter(listView);
		
		searchModel = getPageInfo();
		
		isSearchPending = false;
		showLoading();
		loadData();
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.ktuimp_topic_list_page;
	}
	
	@Override
	public int[] viewsHasClickEvent() {
		return new int[] {
				R.id.ktuimp_discussion_category_btn,
				R.id.ktuimp_discussion_category_arrow,
				R.id.ktuimp_search_clear,
				R.id.ktuimp_discussion_edittext_cancel };
	}
	
	@Override
	public int[] adapterViewIds() {
		return new int[] { R.id.ktuimp_discussion_topiclist };
	}

	@Override
	public void onDestroy(Context context) {
		// Removing the watcher stops afterTextChanged from running on a torn-down controller when
		// the field changes later.
		EditText UIKT_discussion_textBox = (EditText)getView().findViewById(R.id.ktuimp_discussion_edittext);
		DensityUtils.hideSoftInput(UIKT_discussion_textBox);
		UIKT_discussion_textBox.removeTextChangedListener(this);
		topicItems = null;
		searchModel = null;
		super.onDestroy(context);
	}

	@Override
	public void onResume(Context context){
		super.onResume(context);
		// Each resume posts one delayed message, and refreshHandler then calls
		// tryShowCategoryPicker.
		refreshHandler.sendEmptyMessageDelayed(0, 300);
	}
	
	@Override
	public void onPause(Context context) {
		DensityUtils.hideSoftInput(getView());

		super.onPause(context);
	}

	private void showCategoryPicker() {
		
		// Nothing happens unless ErrorHandler.checkLogin passes. The picker lists
		// AccountState.categories with index 0 preselected.
		if(ErrorHandler.checkLogin(this)){
			DensityUtils.hideSoftInput(getView());
			ArrayList<AccountState.CategoryItem> categories = AccountState.categories;
			Context context = getContext();
			ErrorHandler.showPicker(context, context.getString(R.string.ktuimp_select_category), categories,
					0, getView(), new ErrorHandler.PickerListener() {
						@Override
						public void onItemSelected(int pos, Object item) {
							AccountState.CategoryItem info = (AccountState.CategoryItem) item;
							
							Intent intent = new Intent();
							// info.id becomes the "category-id" extra of the pushed
							// TopicPublishPage.
							intent.putExtra("category-id", info.id);

							TopicPublishPage controller = new TopicPublishPage(getContext(), intent, null);
							TopicListController.this.pushControllerInHorizontal(getContext(), controller); 
						}

						@Override
						public String getItemTitle(Object item) {
							AccountState.CategoryItem info = (AccountState.CategoryItem) item;
							return info.label;
						}

						@Override
						public void onCancel() {
							// Cancelling the picker drops the pending publish request.
							PublishRequest.clear();
						}
					});
		}
	}

	private void tryShowCategoryPicker() {
		// The picker is offered only while a publish request is pending.
		if (!isDestroyed() && (PublishRequest.hasImagePath() || PublishRequest.needsImagePick())) {
			showCategoryPicker();
		}
	}

	/**
	 * Gives the list an adapter with no items so it has one before any data arrives.
	 */
	private void setEmptyAdapter(View view) {
		Context context = getContext();

		ListView UIKT_discussion_listView = (ListView) view
				.findViewById(R.id.ktuimp_discussion_topiclist);
		ListAdapter adapter = new ListAdapter(context,
				UIKT_discussion_listView, null);
		UIKT_discussion_listView.setAdapter(adapter);
	}

	/**
	 * true shows the button labelled search; false labels it cancel and hides it.
	 */
	private void updateSearchButton(boolean hasMoreData) {
		Context context = getContext();
		TextView UIKT_discussion_search_btn = (TextView) getView().findViewById(
				R.id.ktuimp_discussion_edittext_cancel);
		if (UIKT_discussion_search_btn != null) {
			if (hasMoreData) {
				String str = context.getString(R.string.ktuimp_search);
				UIKT_discussion_search_btn.setText(str);
				UIKT_discussion_search_btn.setVisibility(View.VISIBLE);
			} else {
				String str = context.getString(R.string.ktuimp_cancel);
				UIKT_discussion_search_btn.setText(str);
				UIKT_discussion_search_btn.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * lastId is the number of rows already loaded, and the request asks for offset 0 with 20
	 * results.
	 */
	private void searchTopics(int categoryId) {
		long lastId = getDataCount();
		EditText editText = (EditText) getView().findViewById(
				R.id.ktuimp_discussion_edittext);
		showLoading();
		int tag = NetApi.searchTopics(categoryId, editText
				.getText().toString(), 0, 20, lastId,
				new KTNetRequestListener() {

					@Override
					public void onNetRequestComplete(KTNetRequest request,
							boolean success, Object data, Object error) {
						// The refresh spinner and loading view are cleared whether or not the
						// response is used.
						findPullRefreshView().onRefreshComplete();
						hideLoading();
						Pagination pagination = null;
						if (isSearchPending) {
							isSearchPending = false;
							if (success) {
								pagination = (Pagination) data;
								if (pagination != null){
									// The response is cut to 20 rows; for example, a total of 35
									// leaves 20 rows on screen.
									if(pagination.getTotalCount() > 20){
										pagination.truncate(20);
									}
									ArrayList<BaseModel> models = pagination.getItems();
									if(models.size() == 0){
										ToastUtil.show(R.string.ktuimp_no_search_result);
									}
									// Results always go in as page 0, so they replace whatever the
									// list showed. An empty result still clears the list after the
									// toast.
									showSearchResults( buildItems(models), 0);
								}

							} else {
								// On failure the error object is read as a KTError, so it must be
								// non-null here.
								KTError errInfo = (KTError) error;
								KTLog.d("YpTopicListPage", "postSearch failed, errorCode = "
										+ errInfo.code);
								ToastUtil.show(errInfo.description);
							}
						}

						// This runs for every response. When the result was dropped or failed, it
						// receives a null pagination.
						onPageLoaded(pagination, !success, 20);
					}
				});
		addRequestTag(tag);
	}

	private void bindSearchInput(View view) {
		EditText searchEditText = (EditText) view
				.findViewById(R.id.ktuimp_discussion_edittext);
		// The controller itself is the watcher, and onDestroy removes it again.
		searchEditText.addTextChangedListener(this);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		if (!isDestroyed()) {
			ImageView clearBtn = (ImageView) getView().findViewById(
					R.id.ktuimp_search_clear);
			if (s.toString().length() == 0) {
				// INVISIBLE rather than GONE keeps the clear button's space in the header.
				clearBtn.setVisibility(View.INVISIBLE);
				TextView UIKT_discussion_search_btn = (TextView) getView()
						.findViewById(R.id.ktuimp_discussion_edittext_cancel);
				UIKT_discussion_search_btn.setVisibility(View.GONE);
				resetSearch();
				DensityUtils.hideSoftInput(getView());
			} else {
				clearBtn.setVisibility(View.VISIBLE);
				isSearchPending = false;
				isSearchMode = false;
				updateSearchButton(true);

			}
		}
	}

	/**
	 * Used when the category changes. It leaves search mode, hides the search button and resets
	 * paginator state, then calls dispatchPendingNotifications, the same call the topic and reply
	 * notifications make.
	 */
	private void resetToCategory() {
		isSearchPending = false;
		isSearchMode = false;
		if (isSearchPending) {
			findPullRefreshView().onRefreshComplete();
		}
		updateSearchButton(false);
		if (getPaginator() != null) {
			getPaginator().getState().reset();
		}
		dispatchPendingNotifications();
	}

	/**
	 * Unlike resetToCategory, this does no dispatch. It redraws the last category page from
	 * memory.
	 */
	private void resetSearch() {
		isSearchPending = false;
		isSearchMode = false;
		if (isSearchPending) {
			findPullRefreshView().onRefreshComplete();
		}
		updateSearchButton(false);

		if (getPaginator() != null) {
			getPaginator().getState().reset();
		}

		reloadPagination();
	}
	
	private void reloadPagination() {
		// This does nothing until a category load has succeeded.
		if (lastPagination != null) {
			applyPagination(lastPagination);
		}
	}

	@Override
	protected void loadData() {
		if (isSearchMode) {
			isSearchPending = true;
			searchTopics( categoryId);
		} else {
			loadTopics( categoryId);
		}
	}
	
	private void loadTopics( int categoryId) {
		// The search controls stay disabled while the request is in flight; the callback always
		// turns them back on.
		setSearchEnabled(false);

		// Captured as final so the callback appends at the page that was requested, even if the
		// paginator moves on.
		final int curPage = getCurrentPage();
		

		if (curPage > 0 ) {
			// The load-more stat is reported only for pages after the first and only when rows are
			// already shown.
			if(topicItems != null && !topicItems.isEmpty()){
				
				StatsReporter.report(getContext(), "elmetia_community_topic_more", null);
			}
		}

		long lastId = getDataCount();
		int tag = NetApi.requestTopics( categoryId,
				curPage, 15, lastId, new KTNetRequestListener() {

					@Override
					public void onNetRequestComplete(KTNetRequest request,
							boolean success, Object data, Object error) {
						findPullRefreshView().onRefreshComplete();
						setSearchEnabled(true);
						Pagination pagination = null;
						hideLoading();
						if (success) {
							pagination = (Pagination) data;
							// This is set on every success, even when the data is null.
							lastPagination = pagination;
							if(pagination != null){
								ArrayList<BaseModel> models = pagination.getItems();

								// Page 0 replaces the rows; any other page is added below the
								// existing ones.
								appendItems(buildItems(models), curPage);
							}
							
						} else {
							KTError errInfo = (KTError) error;
							KTLog.d("YpTopicListPage",
									"postRequestTopicData failed, errorCode = "
											+ errInfo.code);
							ToastUtil.show(errInfo.description);
						}

						// The category page size is 15, compared with 20 for search.
						onPageLoaded(pagination, !success, 15);
					}
				});
		addRequestTag(tag);
	}

	/**
	 * Each view is null-checked, so a missing control is skipped.
	 */
	private void setSearchEnabled(boolean enable) {
		EditText editText = (EditText) getView().findViewById(
				R.id.ktuimp_discussion_edittext);
		if (editText != null) {
			editText.setEnabled(enable);
		}
		TextView searchBtn = (TextView) getView().findViewById(
				R.id.ktuimp_discussion_edittext_cancel);
		if (searchBtn != null) {
			searchBtn.setEnabled(enable);
		}
		ImageView clearBtn = (ImageView) getView().findViewById(
				R.id.ktuimp_search_clear);
		if (clearBtn != null) {
			clearBtn.setEnabled(enable);
		}
	}

	/**
	 * A null list gives an empty result. Every element must be a ListModel, and models that are
	 * neither topics nor replies are skipped. For example, [topic, other, reply] gives two rows,
	 * and the ReplyItem gets index 2 from its position in the model list.
	 */
	private ArrayList<ListItem> buildItems(ArrayList<BaseModel> modelList) {
		int count = (modelList == null) ? 0 : modelList.size();
		ArrayList<ListItem> addItems = new ArrayList<ListItem>();
		for (int i = 0; i < count; i++) {
			ListModel listModel = (ListModel) modelList.get(i);
			if (listModel.model instanceof TopicDetailModel) {
				TopicItem topicItem = new TopicItem(this , (TopicDetailModel)listModel.model);
				addItems.add(topicItem);
			} else if (listModel.model instanceof ReplyModel) {
				ReplyItem replyItem = new ReplyItem(
						(ReplyModel) listModel.model, this ,i);
				addItems.add(replyItem);
			}
		}
		return addItems;
	}
	
	/**
	 * Always redraws the rows as the first page.
	 */
	private void applyPagination(Pagination pagination) {
		ArrayList<BaseModel> models = pagination.getItems();
		
		appendItems(buildItems(models), 0);
	}

	/**
	 * The header is added if the list has none; otherwise it is made visible. Later pages set the
	 * current adapter on each new item, add the items to topicItems, and refresh the adapter read
	 * back from the list view.
	 */
	private void appendItems(ArrayList<ListItem> addItems, int page) {
		isSearchMode = false;
		ListView listView = (ListView) getView().findViewById(R.id.ktuimp_discussion_topiclist);
		if(listView.getHeaderViewsCount() <= 0){
			listView.addHeaderView(headerView, null, false);
		}else{
			headerView.setVisibility(View.VISIBLE);
		}
		
		if (listView != null) {
			if (isFirstPage(page)) {
				topicItems = addItems;
				ListAdapter adapter = new ListAdapter(getContext(), listView,
						topicItems);
				listView.setAdapter(adapter);
			} else {
				ListAdapter adapter = ListAdapter.from(listView);
				int count = (addItems == null) ? 0 : addItems.size();
				for (int i = 0; i < count; i++) {
					ListItem item = addItems.get(i);
					item.setAdapter(adapter);
					topicItems.add(item);
				}
				adapter.refresh();
			}
		}
	}

	/**
	 * Search rows never touch topicItems. The first page gets a new adapter, and later pages go
	 * through adapter.addItems.
	 */
	private void showSearchResults(ArrayList<ListItem> addItems, int page) {
		isSearchMode = true;
		ListView listView = (ListView) getView().findViewById(
				R.id.ktuimp_discussion_topiclist);
		if (isFirstPage(page)) {
			ListAdapter adapter = new ListAdapter(getContext(), listView,
					addItems);
			listView.setAdapter(adapter);
		} else {
			ListAdapter adapter = ListAdapter.from(listView);
			adapter.addItems(addItems);
			adapter.refresh();
		}
	}

	@Override
	protected boolean canLoadNextPage() {
		View footerView = getFooterView();
		ListView listView = (ListView) getView().findViewById(
				R.id.ktuimp_discussion_topiclist);
		listView.addFooterView(footerView);
		return true;
	}
	
	@Override
	protected boolean clearTitlebarListeners() {
		ListView listView = (ListView) getView().findViewById(
				R.id.ktuimp_discussion_topiclist);
		listView.removeFooterView(getFooterView());
		return true;
	}

	/**
	 * The click stat is reported on every call, but only a different id resets the list to the new
	 * category.
	 */
	void onCategorySelected(int categoryId, String label) {
		if (!isDestroyed()) {
			StatsReporter.report(getContext(), "elmetia_community_topic_category_click", null);
			if (TopicListController.categoryId != categoryId) {
				TopicListController.categoryId = categoryId;
				resetToCategory();
			}
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.ktuimp_discussion_category_btn || id == R.id.ktuimp_discussion_category_arrow) {
			showCategoryPicker();
		} else if (id == R.id.ktuimp_search_clear) {
			EditText editText = (EditText) getView().findViewById(
					R.id.ktuimp_discussion_edittext);
			editText.setText("");
			DensityUtils.hideSoftInput(getView());
		} else if (id == R.id.ktuimp_discussion_edittext_cancel) {
			isSearchPending = true;
			updateSearchButton(false);
			searchModel.reset();
			getPaginator().setPageInfo(searchModel);
			
			searchTopics(categoryId);
		} 
	}

	@Override
	public void onRefresh() {
		KTLog.v("YpTopicListPage", "TopicList refresh...");
		
		// After the base refresh, pending notifications are dispatched and the keyboard is hidden.
		super.onRefresh();
		dispatchPendingNotifications();
		DensityUtils.hideSoftInput(this.getView());
	}

	@Override
	public void handleNotification(Notification notification) {
		String name = notification.name;
		if("com.elmetia.notification.account.loginorregister.finish".equals(name)){
			// nothing to do once login or registration has finished
		}else if(notification.isNamed("elmetia.notification.community.deletedtopic") || notification.isNamed("elmetia.notification.community.createdtopic")
				|| notification.isNamed("elmetia.notification.community.deletedreply") 
				|| notification.isNamed("elmetia.notification.community.createdreply")) {
			dispatchPendingNotifications(); 
		} else if (notification.isNamed("com.elmetia.notification.account.login.cancel")) {
			// A cancelled login drops a pending publish request.
			if (PublishRequest.hasImagePath() || PublishRequest.needsImagePick()) {
				PublishRequest.clear();
			}
		}
	}
	
	@Override
	public void onAction(ListItem item, int action, Object data) {
		switch (action) {
		case 0:
			ErrorHandler.handleAction(this, data);
			break;
		case 1:
		{
			Intent intent = new Intent();
			intent.putExtra("from_topic_list", true);
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("model", data);
			TopicDetailPage controller = new TopicDetailPage(getContext(), intent, params);
			this.pushControllerInHorizontal(getContext(), controller); 

			StatsReporter.report(AppContext.getContext(), "elmetia_community_topic_detail_click", null);
			
		}
			break;
		case 2:
		case 1001:
			ErrorHandler.showMessage(null, null, (String)data);
			break;
		default:
			break;
		}
	}
}
