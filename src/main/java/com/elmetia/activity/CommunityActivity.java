/*
 * An Android window that hosts the screens of a ControllerManager above a row of tabs. On creation
 * it fills the layout, starts the chat and fetches the community settings; tabs are built only
 * once that request answers, whether it succeeded or not. Results from other apps go to
 * ImagePicker, Back goes to the screens first, and destroying the window clears the tabs and
 * releases the screens.
 */
package com.elmetia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.NotificationCenter;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.ui.KTChatRouter;
import com.elmetia.core.AppContext;
import com.elmetia.core.MessageNotifier;
import com.elmetia.core.api.ApiRequests;
import com.elmetia.core.ui.ControllerLifecycle;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.core.ui.TabBarContainer;
import com.elmetia.core.ui.TabItem;
import com.elmetia.friends.DetailController;
import com.elmetia.model.AccountState;
import com.elmetia.profile.AccountRouteController;
import com.elmetia.report.ui.TopicPublishPanel;
import com.elmetia.res.R;
import com.elmetia.tools.ImagePicker;
import com.elmetia.ui.hot.HotPageController;
import com.elmetia.widget.ControllerManager;

import org.json.JSONObject;

/**
 * The start: the community's window, with the screens of the content manager above the tab bar.
 * It fetches the game's community settings, then builds the tabs.
 */
public class CommunityActivity extends Activity {
    private ControllerManager contentManager;
    private TabBarContainer tabBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext.setContext(this);
        setContentView(R.layout.kt_main);
        contentManager = new ControllerManager(this);
        ControllerStack.init(contentManager, getIntent());
        ((FrameLayout) findViewById(R.id.kt_main_content)).addView(contentManager.getContentView());

        tabBar = new TabBarContainer();
        tabBar.setContainer((LinearLayout) findViewById(R.id.kt_main_tabbar));
        KTChat.start(this);
        // The tabs are built in the reply either way, so a failed settings request still leaves a
        // usable window, just without the account state and message notifier.
        ApiRequests.requestSettings(new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
                if (success) {
                    AccountState.apply((JSONObject) result);
                    MessageNotifier.getInstance().start();
                }
                // The reply can arrive after the user has left; building tabs then would attach
                // screens to a window that is closing.
                if (!isFinishing()) {
                    buildTabs();
                }
            }
        });
    }

    /**
     * One tab per router, the first one selected: home, topics, friends, chat, me.
     */
    private void buildTabs() {
        addTab(R.drawable.kt_tab_home, R.string.kt_tab_home, new HotPageController(contentManager));
        addTab(R.drawable.kt_tab_topics, R.string.kt_tab_topics, new TopicPublishPanel(contentManager));
        addTab(R.drawable.kt_tab_friends, R.string.kt_tab_friends, new DetailController(contentManager));
        addTab(R.drawable.kt_tab_chat, R.string.chat_tab, new KTChatRouter(contentManager));
        addTab(R.drawable.kt_tab_me, R.string.kt_tab_me, new AccountRouteController(contentManager));
        tabBar.layoutItems(this);
        // layoutItems must run before selectItem; firstTab is the home tab because addTab only
        // records the first item it is given.
        tabBar.selectItem(firstTab);
    }

    /**
     * Null until buildTabs runs, then the first item added; later calls to addTab never replace
     * it.
     */
    private TabItem firstTab;

    /**
     * A tab of the router, with its icon and word.
     */
    private void addTab(int icon, int word, ControllerLifecycle router) {
        TabItem item = new TabItem(icon, router);
        ((TextView) ((View) item.getIconView().getParent()).findViewById(R.id.tab_label)).setText(word);
        tabBar.addItem(item);
        if (firstTab == null) {
            firstTab = item;
        }
    }

    /**
     * The camera app's and the album's answers go to the image picker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ImagePicker.onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Coming back to the window (from the system's settings, say) tells the screens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        NotificationCenter.post("elmetia.notification.core.activity.resume");
    }

    @Override
    public void onBackPressed() {
        // The screens get first refusal; only when contentManager.back returns false does the
        // default Back behaviour run, which ends the activity.
        if (!contentManager.back(this)) {
            super.onBackPressed();
        }
    }

    /**
     * Closing the window tells the friend watch (FriendManager.observeFriendEvents).
     */
    @Override
    protected void onDestroy() {
        // Tabs and screens are released on every destroy, including one caused by a configuration
        // change such as rotation.
        tabBar.clearItems();
        contentManager.release(this);
        // isFinishing is false when Android only recreates the window, so watchers hear of the
        // close only when the window really goes away.
        if (isFinishing()) {
            NotificationCenter.post("com.elmetia.windows.closed");
        }
        super.onDestroy();
    }
}
