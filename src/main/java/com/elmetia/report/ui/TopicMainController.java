/*
 * Hosts a two-tab page whose content is a ControllerManager. Tab 0 pushes a fresh
 * TopicListController each time it is selected, and tab 1 starts a FriendsEntryController route
 * that shares the same manager. Reselecting tab 0 opens a CategoryPicker; the chosen id is kept in
 * categoryId, passed to the topic list on top of the manager and shown as the tab text. Later
 * topic lists receive that id through the "category_id" extra. Account and friend notifications
 * restart the friend route while tab 1 is selected.
 */
package com.elmetia.report.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.DensityUtils;
import com.kryptanium.util.KTLog;
import com.elmetia.stats.StatsReporter;
import com.elmetia.controller.BaseController;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.friends.FriendsEntryController;
import com.elmetia.model.AccountState;
import com.elmetia.res.R;
import com.elmetia.tools.CategoryPicker;
import com.elmetia.widget.ControllerManager;
import com.elmetia.widget.PullRefreshView;

import java.util.HashMap;
import java.util.Hashtable;

public class TopicMainController extends BaseController implements TitleBarFactory.TabSelectListener{
	
	private FriendsEntryController activeRoute;
	private ControllerManager tabManager;
	/**
	 * Written on each tab selection; handleNotification reads it to act only while tab 1 is
	 * selected.
	 */
	private int selectedTabIndex;
	/**
	 * Starts at 0. The picker callback updates it, and createTopicList and the picker's initial
	 * selection read it.
	 */
	private int categoryId;

	/**
	 * tabManager is built before the route because the route is given it. addManager then links it
	 * to this controller.
	 */
	public TopicMainController(Context context, Intent intent, HashMap<String, Object> data) {
		super(context, intent, data);
		tabManager = new ControllerManager(context);
		activeRoute = new FriendsEntryController(ControllerStack.getInstance(), tabManager);
		
		addManager(tabManager);

		NotificationCenter.addObserver(this, "com.elmetia.notification.account.loginorregister.finish");
		NotificationCenter.addObserver(this, "elmetia.notification.account.logout");
		NotificationCenter.addObserver(this, "com.elmetia.notification.friend.delete");
		NotificationCenter.addObserver(this, "com.elmetia.notification.friend.recommend.complete");
	}
	
	@Override
	protected View createTitlebar(Context context) {
		View view = ((Activity) context).getLayoutInflater().inflate(
				R.layout.ktuimp_toolbar_simple, null);
		
		View toolbar;
		if(CoreConfig.hasRightButton){
			TextView filterButton = (TextView)((Activity) context).getLayoutInflater().inflate(R.layout.ktuimp_bar_button, null);
			filterButton.setText(R.string.ktuimp_bar_add);
			
			toolbar = TitleBarFactory.createTabBar(context, this, 0, view, filterButton);
		}else{
			toolbar = TitleBarFactory.createTabBar(context, this, 0, view);
		}
		return toolbar;
	}
	
	@Override
	protected void onViewCreated(Context context, View view) {
		super.onViewCreated(context, view);
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
	}
	
	@Override
	public void onPause(Context context) {
		super.onPause(context);
	}
	
	@Override
	public void onDestroy(Context context) {
		tabManager = null;
		if (activeRoute != null) {
			activeRoute.cancel();
			activeRoute = null;
		}
		
	
		TitleBarFactory.clearTabClickListeners(getView());

		super.onDestroy(context);
	}
	
	@Override
	protected int getLayoutId() {
		return 0;
	}

	@Override
	protected View createContent(Context context) {
		
		return tabManager.getContentView();
	}
	
	@Override
	public void onClick(View view) {
	}
	
	@Override
	protected int[] viewsHasClickEvent() {
		return null;
	}

	@Override
	public void onTabSelected(int position, View tab) {
		if(!isDestroyed()){
			DensityUtils.hideSoftInput(getView());
			
			this.selectedTabIndex = position;
			KTLog.v("KTTopicMainController", "onTabSelected,index="+position);
			Context context = getContext();
			switch(position){
			case 0:
				{
					ImageView iv = (ImageView)tab.findViewById(R.id.ktuimp_tab_default_image);
					iv.setImageResource(R.drawable.ktuimp_ic_topic_list_selected);
					
					tabManager.push(context, createTopicList(context), null, null);
				}
				break;
			case 1:
				{
					StatsReporter.report(getContext(), "elmetia_community_topic_click_friend_active_detail", null);
					activeRoute.startRoute();
				}
				break;
			}
		}
	}

	@Override
	public void onTabReselected(int position, final View tab) {
		if(!isDestroyed()){
			KTLog.v("KTTopicMainController", "onTabClick,index="+position);
			switch(position){
			case 0:
				{
					ImageView iv = (ImageView)tab.findViewById(R.id.ktuimp_tab_default_image);
					iv.setImageResource(R.drawable.ktuimp_ic_category_select_indicator);
					
					CategoryPicker.show( (Activity) getContext(), (View)tab.getParent(), false, true, categoryId, new CategoryPicker.Listener() {
						
						@Override
						public void onCategorySelected(int categoryId, String categoryName) {
							TopicMainController.this.categoryId = categoryId;
							TopicListController controller = (TopicListController) tabManager.peek();
							controller.onCategorySelected(categoryId, categoryName);
							
							TextView tv = (TextView) tab.findViewById(R.id.ktuimp_tab_default_text);
							tv.setText(categoryName);
						}
					});
					
				}
				break;
			case 1:
				break;
			}
		}
	}

	@Override
	public void onTabUnselected(int position, View tab) {
		if(!isDestroyed()){
			switch(position){
			case 0:
				{
					ImageView iv = (ImageView)tab.findViewById(R.id.ktuimp_tab_default_image);
					iv.setImageResource(R.drawable.ktuimp_ic_topic_list);
					iv.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	}
	
	private TopicListController createTopicList(Context context) {
		Intent intent = new Intent();
		// The key "category_id" is the one TopicListController's constructor reads.
		intent.putExtra("category_id", categoryId);
		return new TopicListController(context, intent, null);
	}

	@Override
	protected PullRefreshView findPullRefreshView() {
		return null;

	}
	
	@Override
	protected Hashtable<String, Object> getMoreGameConfig(){
		// The extra config is returned only when more games are on and the topics page (1) has the
		// entry; otherwise the result is null.
		boolean canAdd = CoreConfig.moreGameEnabled && AccountState.isEnabled(1);
		if(canAdd){
			Hashtable<String, Object> configInfo = new Hashtable<String, Object>();
			configInfo.put("analytics", "discussion");
			return configInfo;
		}
		return null;
	}
	
	@Override
	protected void handleNotification(Notification notification) {
		super.handleNotification(notification);
		// Login finishing, a friend deletion, logout or the end of the recommendations (which close
		// themselves) reloads the friend route only when tab 1 is selected.
		if((notification.isNamed("com.elmetia.notification.account.loginorregister.finish")
				|| notification.isNamed("com.elmetia.notification.friend.delete")
				|| notification.isNamed("com.elmetia.notification.friend.recommend.complete")
				|| notification.isNamed("elmetia.notification.account.logout")) && selectedTabIndex == 1){
			activeRoute.startRoute();
		}
	}
}
