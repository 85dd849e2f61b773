/*
 * Base screen controller that most screens extend. createRootView builds the view tree: an
 * optional title bar (id 1000) stacked above the content, and an optional FrameLayout wrapper that
 * carries the more-game button (id 3000). onViewCreated then wires click, pull-to-refresh and skin
 * hooks. Pushes are dropped when the controller on top has the same class. Notifications that
 * arrive while paused are queued and replayed in onResume. Request tags recorded through
 * addRequestTag are cancelled in onDestroy, which also strips every listener and adapter wired
 * here; onDestroy calls super only after that cleanup.
 */
package com.elmetia.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.DensityUtils;
import com.kryptanium.util.KTLog;
import com.elmetia.callback.ActionCallback;
import com.elmetia.core.CoreConfig;
import com.elmetia.core.ListAdapter;
import com.elmetia.core.RewardManager;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.feed.FeedController;
import com.elmetia.network.request.NetRequests;
import com.elmetia.res.R;
import com.elmetia.stats.StatsReporter;
import com.elmetia.widget.Controller;
import com.elmetia.widget.ControllerManager;
import com.elmetia.widget.ItemTouchListener;
import com.elmetia.widget.PullRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

/**
 * 基础Controller类, 实现通用功能, 大多数自定义Controller继承此类
 */
public abstract class BaseController extends Controller implements Handler.Callback, View.OnClickListener,
        PullRefreshView.OnRefreshListener, Observer {

    /**
     * When true, canPush refuses a controller whose class is exactly the class of the current top
     * controller, so double taps cannot stack two copies of the same screen.
     */
    public static final boolean DISABLE_PUSH_SAME_CONTROLLER_CONTINUOUSLY = true;

    protected boolean useTitleBar;
    /**
     * Set through setNavigationContentManager. When non-null it takes precedence over getManager()
     * for pushes and backToController, but close always uses getManager().
     */
    private ControllerManager navigationManager;
    /**
     * Tags returned by network calls, kept in call order. cancelLastRequest takes from the end,
     * and onDestroy cancels every tag still held.
     */
    private ArrayList<Integer> requestTags;
    /**
     * Records whether this controller showed the shared loading indicator, so hideLoading only
     * hides what this controller showed.
     */
    private boolean loading;
    private Handler handler;
    /**
     * Notifications received while paused, replayed in order by dispatchPendingNotifications. The
     * list is cleared and set to null in onDestroy.
     */
    protected ArrayList<Notification> pendingNotifications;
    /**
     * Notification names that are handled at once even while paused; filled by
     * addNotificationName.
     */
    protected ArrayList<String> notificationNames;
    private Context context;
    private Intent intent;

    public BaseController(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The arguments map is not kept here; subclasses that need it read it in their own
     * constructor.
     */
    public BaseController(Context context, Intent intent, HashMap<String, Object> arguments) {
        super(context);
        this.context = context;
        this.intent = intent;
    }

    public BaseController(Context context, Intent intent) {
        this(context, intent, null);
    }

    public BaseController(Context context, boolean hasTitleBar) {
        this(context);
        useTitleBar = hasTitleBar;
    }

    public Intent getIntent() {
        return this.intent;
    }

    protected View createContent(Context context) {
        return null;
    }

    @Override
    protected View createRootView(Context context) {

        View titlebar = createTitlebar(context);
        View rootView;
        if (titlebar != null) {
            titlebar.setId(1000);
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.addView(titlebar);

            linearLayout.addView(inflateContent(context));
            rootView = linearLayout;
        } else {
            rootView = inflateContent(context);
        }
        if (CoreConfig.moreGameEnabled && getMoreGameConfig() != null) {
            FrameLayout frameLayout = new FrameLayout(context);
            frameLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            frameLayout.addView(rootView);
            rootView = frameLayout;
        }
        rootView.setId(2000);
        return rootView;
    }

    private View inflateContent(Context context) {
        // A non-zero layout id wins; zero falls back to createContent, which returns null unless
        // overridden. Inflating needs the context to be an Activity.
        int contentLayout = getLayoutId();
        if (contentLayout != 0) {
            return ((Activity) context).getLayoutInflater().inflate(contentLayout, null);
        } else {
            return createContent(context);
        }
    }

    protected View createTitlebar(Context context) {
        return null;
    }

    protected void replaceTitlebar() {
        // Does nothing unless a title bar (id 1000) already exists. If the root is the FrameLayout
        // wrapper, the bar's parent is its first child. The new bar is inserted at index 0 so it
        // stays above the content; if createTitlebar now returns null, the bar is simply removed.
        View root = getView();
        View oldTitlebar = root.findViewById(1000);
        if (oldTitlebar != null) {
            ViewGroup vg = (ViewGroup) getView();
            if (vg instanceof FrameLayout) {
                vg = (ViewGroup) vg.getChildAt(0);
            }
            vg.removeView(oldTitlebar);

            View newTitlebar = createTitlebar(getContext());
            if (newTitlebar != null) {
                newTitlebar.setId(1000);
                vg.addView(newTitlebar, 0);
            }
        }
    }

    protected View findTitlebar() {
        return getView().findViewById(1000);
    }

    @Override
    protected void onViewCreated(Context context, View rootView) {
        super.onViewCreated(context, rootView);
        hideSoftInput();
        PullRefreshView pullRefreshView = findPullRefreshView();
        if (pullRefreshView != null) {
            pullRefreshView.setOnRefreshListener(this);
        }
        setupClickListeners(rootView);
        if (CoreConfig.moreGameEnabled) {
            setupMoreGameButton(rootView);
        }
        onApplySkin(context, rootView, getSkin());
    }

    protected void setupMoreGameButton(View rootView) {
        // Adds the button into rootView, which is the FrameLayout from createRootView when the
        // same two conditions hold. A tap logs a stats event and pushes a FeedController; canPush
        // still applies, so it is ignored if a FeedController is already on top.
        if (CoreConfig.moreGameEnabled) {
            Hashtable<String, Object> mgCofig = getMoreGameConfig();
            if (mgCofig != null) {
                ViewGroup parentView = (ViewGroup) rootView;
                View mgButton = ((Activity) getContext()).getLayoutInflater()
                        .inflate(R.layout.KTUI_LAYOUT_MORE_GAME_BUTTON, parentView, false);
                mgButton.setId(3000);
                parentView.addView(mgButton);
                mgButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Context context = getContext();
                        StatsReporter.report(context, "elmetia_community_more_game_click", null);
                        FeedController fc = new FeedController(context, null);
                        pushControllerInVertical(context, fc);
                    }
                });
                mgButton.setOnTouchListener(new ItemTouchListener());
            }
        }
    }

    protected Hashtable<String, Object> getMoreGameConfig() {
        return null;
    }

    protected abstract int getLayoutId();

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        // The action code 1 is passed as is to RewardManager. The user-action notification is
        // posted before the pending notifications are replayed.
        RewardManager.recordAction(1);
        NotificationCenter.post("com.elmetia.user.action");
        dispatchPendingNotifications();
    }

    @Override
    public void onPause(Context context) {
        hideSoftInput();
        super.onPause(context);
    }

    /**
     * Ids of views that should call this controller's onClick. Null or an empty array means none,
     * and ids missing from the layout are skipped.
     */
    protected abstract int[] viewsHasClickEvent();

    private void setupClickListeners(View contentView) {
        int[] viewsHasClickEvent = viewsHasClickEvent();
        if (viewsHasClickEvent != null) {
            for (int i = 0, len = viewsHasClickEvent.length; i < len; i++) {
                int id = viewsHasClickEvent[i];
                View v = contentView.findViewById(id);
                if (v != null) {
                    v.setOnClickListener(this);
                    v.setOnTouchListener(new ItemTouchListener());
                }
            }
        }
    }

    public void close(Context context, Animation inAnimation, Animation outAnimation) {
        // A controller on top is popped with the given animations; one lower in the stack is
        // removed directly. With no manager, nothing happens.
        ControllerManager manager = getManager();
        if (manager != null) {
            if (manager.peek() == this) {
                manager.pop(context, inAnimation, outAnimation);
            } else {
                manager.remove(context, this);
            }
        }
    }

    /**
     * The horizontal and vertical variants both close without animations and differ only in name.
     */
    public void backInHorizontal(Context context) {
        close(context, null, null);
    }

    public void backInVertical(Context context) {
        close(context, null, null);
    }

    private boolean canPush(Controller controller) {
        // Null is never pushed. Example: with a ReportDoneController on top, pushing another
        // ReportDoneController returns false here and the push is silently skipped.
        boolean canPush = false;
        if (controller != null) {
            canPush = true;
            if (DISABLE_PUSH_SAME_CONTROLLER_CONTINUOUSLY) {
                ControllerManager manager = resolveManager();
                if (manager != null) {
                    Controller peekController = manager.peek();
                    if (peekController != null && peekController.getClass() == controller.getClass()) {
                        canPush = false;
                    }
                }
            }
        }
        return canPush;
    }

    public void pushControllerInHorizontal(Context context, Controller controller) {
        if (canPush(controller)) {
            // The null check in canPush does not cover the manager: resolveManager must return one
            // here.
            resolveManager().push(context, controller, null, null);
        }
    }

    public void pushControllerInVertical(Context context, Controller controller) {
        if (canPush(controller)) {
            resolveManager().push(context, controller, null, null);
        }
    }

    public void pushController(Controller controller) {
        if (canPush(controller)) {
            resolveManager().push(getContext(), controller, null, null);
        }
    }

    /**
     * Detaches the three standard title bar buttons (subtitle, left, right) so their listeners
     * stop holding this controller.
     */
    private void clearTitlebarListeners() {
        View titlebar = findTitlebar();
        if (titlebar != null) {
            View btnbar = titlebar.findViewById(R.id.subtitle);
            if (btnbar != null) {
                btnbar.setOnTouchListener(null);
                btnbar.setOnClickListener(null);
            }

            btnbar = titlebar.findViewById(R.id.left_button);
            if (btnbar != null) {
                btnbar.setOnTouchListener(null);
                btnbar.setOnClickListener(null);
            }

            btnbar = titlebar.findViewById(R.id.right_button);
            if (btnbar != null) {
                btnbar.setOnTouchListener(null);
                btnbar.setOnClickListener(null);
            }
        }
    }

    @Override
    public void onDestroy(Context context) {
        // Unregistering first stops further update calls from arriving in the middle of teardown.
        NotificationCenter.removeObserver(this);

        hideLoading();
        hideSoftInput();

        PullRefreshView pullView = findPullRefreshView();
        if (pullView != null) {
            pullView.setOnRefreshListener(null);
        }

        // Undoes setupClickListeners for the same ids.
        int[] btns = viewsHasClickEvent();
        if (btns != null) {
            int len = btns.length;
            for (int i = 0; i < len; i++) {
                View v = getView().findViewById(btns[i]);
                if (v != null) {
                    v.setOnClickListener(null);
                    v.setOnTouchListener(null);
                }
            }
        }

        clearTitlebarListeners();

        if (CoreConfig.moreGameEnabled) {
            Hashtable<String, Object> mgCofig = getMoreGameConfig();
            if (mgCofig != null) {
                View v = getView().findViewById(3000);
                if (v != null) {
                    v.setOnClickListener(null);
                }
            }
        }

        // Each id must name an AdapterView. Its ListAdapter is released before it is detached.
        int[] ids = adapterViewIds();
        if (ids != null) {
            int len = ids.length;
            for (int i = 0; i < len; i++) {
                AdapterView v = (AdapterView) (getView().findViewById(ids[i]));
                if (v != null) {
                    ListAdapter adapter = ListAdapter.from(v);
                    if (adapter != null) {
                        adapter.release();
                    }
                    v.setAdapter(null);
                }
            }
        }

        // Cleared under its lock and then set to null; dispatchPendingNotifications checks
        // isDestroyed before touching the list again.
        if (pendingNotifications != null) {
            synchronized (pendingNotifications) {
                pendingNotifications.clear();
            }
            pendingNotifications = null;
        }

        // Every request still tagged is cancelled, so no callback runs for this destroyed screen.
        // super.onDestroy comes last because the steps above still use getView().
        if (requestTags != null) {
            synchronized (requestTags) {
                for (int tag : requestTags) {
                    NetRequests.cancel(tag);
                    if (KTLog.isLogOn()) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("KTNet-CancelFromController(tag=").append(tag).append(",thread=")
                                .append(Thread.currentThread().getName()).append(")");
                        KTLog.v(getClass().getSimpleName(), sb.toString());

                    }
                }
            }
        }
        super.onDestroy(context);
    }

    @Override
    public void onBackPressed(Context context) {
        // After the base handling, back closes this controller; subclasses override this to change
        // or block it.
        super.onBackPressed(context);
        backInHorizontal(context);
    }

    protected Context getContext() {
        return context;
    }

    protected void onApplySkin(Context context, View rootView, int skin) {

    }

    /**
     * Get skin id. Default is 0. You can override this method to apply your skin.
     */
    protected int getSkin() {
        return 0;
    }

    public void showLoading() {
        loading = true;
        ControllerStack.showLoading();
    }

    public void hideLoading() {
        // Guarded so a controller that never showed the shared indicator cannot hide one shown by
        // another controller.
        if (loading) {
            ControllerStack.hideLoading();
            loading = false;
        }
    }

    public void showCancelLoading() {
        loading = true;
        // The loading shown here can be cancelled by the user, which cancels only the most
        // recently tagged request.
        ControllerStack.showCancelLoading(new ActionCallback() {

            @Override
            public void onCancel() {
                cancelLastRequest();
            }
        });
    }

    protected Handler getHandler() {
        // Created lazily on the main looper with this as callback, so posted messages reach
        // handleMessage on the UI thread.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper(), this);
        }
        return handler;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false marks the message as not handled.
        return false;
    }

    @Override
    public void onRefresh() {
    }

    protected PullRefreshView findPullRefreshView() {
        // The pull-to-refresh view is found by a fixed id; null means the layout has none.
        return (PullRefreshView) getView().findViewById(R.id.KTUI_ID_PULL_REFRESH_VIEW);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Ignores calls after destroy and any payload that is not a Notification.
        if (isDestroyed()) {
            return;
        }
        if (data != null && data instanceof Notification) {
            Notification notification = (Notification) data;
            // Paused means deferred unless the name was registered. Example: while paused, a
            // registered name is handled now and an unregistered one is queued for onResume. When
            // not paused, everything is handled now.
            boolean defer = isPaused();
            if (defer && notificationNames != null) {
                synchronized (notificationNames) {
                    defer = !notificationNames.contains(notification.name);
                }
            }
            if (defer) {
                if (pendingNotifications == null) {
                    pendingNotifications = new ArrayList<Notification>();
                }
                synchronized (pendingNotifications) {
                    this.pendingNotifications.add(notification);
                }
            } else {
                handleNotification(notification);
                // After handling at once, the all-handled hook fires only if nothing is still
                // queued.
                if (pendingNotifications == null || pendingNotifications.isEmpty()) {
                    onAllNotificationHandled();
                }
            }
        }
    }

    protected synchronized void addNotificationName(String name) {
        // Null or empty names are ignored, and a name is stored only once.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        if (notificationNames == null) {
            notificationNames = new ArrayList<String>();
        }
        if (!notificationNames.contains(name)) {
            notificationNames.add(name);
        }
    }

    protected void handleNotification(Notification notification) {

    }

    private synchronized void dispatchPendingNotifications() {
        if (pendingNotifications != null) {
            synchronized (pendingNotifications) {
                // A copy: a notification that closes the screen clears the queue in onDestroy.
                for (Notification n : new ArrayList<Notification>(pendingNotifications)) {
                    // A handler may close the screen; once destroyed, the rest of the copy is
                    // skipped.
                    if (isDestroyed()) {
                        break;
                    }
                    handleNotification(n);
                }
                // After destroy the field is already null, so the clear is skipped.
                // onAllNotificationHandled is still called afterwards.
                if (!isDestroyed()) {
                    pendingNotifications.clear();
                }
                onAllNotificationHandled();
            }
        }
    }

    protected void onAllNotificationHandled() {
    }

    public void setNavigationContentManager(ControllerManager manager) {
        this.navigationManager = manager;
    }

    private ControllerManager resolveManager() {
        return this.navigationManager != null ? this.navigationManager : getManager();
    }

    /**
     * Synchronized on this so tags added from other threads do not corrupt the list.
     */
    protected synchronized void addRequestTag(int tag) {
        if (this.requestTags == null) {
            requestTags = new ArrayList<Integer>();
        }
        requestTags.add(tag);
    }

    protected void cancelLastRequest() {
        // Last in, first out. Example: tags [5, 9] cancels 9 and leaves [5]. An empty or null list
        // does nothing.
        if (requestTags != null && requestTags.size() > 0) {
            int removedTag = requestTags.remove(requestTags.size() - 1);
            NetRequests.cancel(removedTag);
            if (KTLog.isLogOn()) {
                StringBuilder sb = new StringBuilder();
                sb.append("KTNet-CancelFromController(tag=").append(removedTag).append(",thread=")
                        .append(Thread.currentThread().getName()).append(")");
                KTLog.v(getClass().getSimpleName(), sb.toString());

            }
        }
    }

    public void hideSoftInput() {
        DensityUtils.hideSoftInput(getView());
    }

    /**
     * Ids of AdapterViews whose adapters onDestroy releases and detaches; null means none.
     */
    public int[] adapterViewIds() {
        return null;
    }

    public void backToController(Controller controller) {
        if (controller != null) {
            // Uses the same manager that pushes use, so navigation goes back within the stack this
            // controller was pushed on.
            ControllerManager manager = resolveManager();
            manager.backTo(getContext(), controller);
        }
    }
}
