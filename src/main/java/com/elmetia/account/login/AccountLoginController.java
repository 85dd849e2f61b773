/*
 * Builds the account login screen and routes the user to one sign-in path. The constructor takes
 * LoginSettings from extras and registers for two notifications. getLayoutId, createTitlebar and
 * onViewCreated then test the same conditions in the same order: a game login outside mode 1, then
 * a pending sns type, then available sns plugins, then the plain layout. Tapping an sns icon in
 * the grid posts a notification, which handleNotification turns into startSnsLogin. Buttons push
 * phone or email controllers or retry a game-user login. Successful logins go to
 * LoginManager.completeLogin, and leaving without a login posts a cancel notification.
 */
package com.elmetia.account.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.plugin.KTPlugin;
import com.kryptanium.plugin.sns.KTSNS;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.Environment;
import com.elmetia.core.RewardManager;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.login.AccountStore;
import com.elmetia.login.LoginInfo;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.open.KTAccountManager;
import com.elmetia.open.KTError;
import com.elmetia.open.KTUser;
import com.elmetia.profile.AccountRouteController;
import com.elmetia.res.R;
import com.elmetia.tools.Tools;
import com.elmetia.tools.ToastUtil;
import com.elmetia.widget.ItemTouchListener;

import java.util.ArrayList;
import java.util.HashMap;

public class AccountLoginController extends BaseController{

    /**
     * Read from extras under "login_settings". Its mode, host, showClose and skin drive the
     * layout, title bar and back handling, and it is forwarded unchanged to every controller
     * pushed from here.
     */
    private LoginSettings loginSettings;
    
    public AccountLoginController(Context context, Intent intent, HashMap<String, Object> extras) {
        super(context, intent, extras);
        
        // The cast expects extras to be non-null and to hold a LoginSettings. Later methods
        // dereference loginSettings without a null check.
        loginSettings = (LoginSettings)extras.get("login_settings");
        // The first notification is posted by SnsPluginAdapter when an icon is tapped. The second
        // closes this screen once a login or register flow finishes. handleNotification dispatches
        // both.
        NotificationCenter.addObserver(this, "elmetia.notification.login.sns.request");
        NotificationCenter.addObserver(this, "com.elmetia.notification.account.loginorregister.finish");
    }

    @Override
    protected int getLayoutId() {
        // Branch order sets priority: a game login outside mode 1 wins even when an sns type is
        // pending. The sns-supported layout is chosen only when no sns type is set and an
        // authorize-capable plugin exists. onViewCreated repeats this order to find its views, so
        // keep the two in step.
        if(LoginManager.isGameLogin() && loginSettings.mode != 1){
            //开发者登陆需要跟现有账号登陆
            return R.layout.kt_view_login_existing_dev_account;
        }else if(!TextUtils.isEmpty(Tools.getSnsType())){
            //来自sns的登陆
            return R.layout.kt_view_login_thirdparty;
        }else if(hasSnsPlugins()){
            //支持更多登陆方式
            return R.layout.kt_view_login_with_sns_supported;
        }else{
        //默认只支持手机登陆
            return R.layout.kt_view_login;
        }
    }

    @Override
    protected View createTitlebar(Context c) {
        boolean hasSSOAccounts = false;
        TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
        // The back button is hidden only for a game login outside mode 1 whose host is an
        // AccountRouteController. The instanceof test is already false for a null host.
        if(LoginManager.isGameLogin() && loginSettings.mode != 1 && loginSettings.host != null && loginSettings.host instanceof AccountRouteController){
        	options.showBack = false;
        }else{
            // A stored SSO account gives a back button, matching onBackPressed in mode 1.
            // Otherwise the close button follows loginSettings.showClose. When an sns type is
            // pending, neither option is set here.
            if(AccountStore.getSsoAccount(c, true) != null){
                hasSSOAccounts = true;
            }
            
            if(TextUtils.isEmpty(Tools.getSnsType())){
            	if(hasSSOAccounts){
            		options.showBack = true;
            	}else{
            		options.showClose = loginSettings.showClose;
            	}
            }
        }
        
        options.hideTitle = true;
        return TitleBarFactory.createTitleBar(c, this, options);
    }

    @Override
    protected void onViewCreated(Context c, View view) {
        super.onViewCreated(c, view);
        Activity activity = (Activity) c;
        if(LoginManager.isGameLogin() && loginSettings.mode != 1){
            //开发者登陆需要跟现有账号登陆
            View reloginButton = view.findViewById(R.id.kt_account_relogin_user);
            TextView tip = (TextView)view.findViewById(R.id.kt_account_relogin_tip);
    
            LoginInfo info = LoginInfo.of(activity);
            // Only STATUS_RELOGIN shows the relogin button and tip. Other statuses leave the
            // layout as inflated.
            switch(info.status){
                case LoginInfo.STATUS_RELOGIN:
                    reloginButton.setVisibility(View.VISIBLE);
                    tip.setText(R.string.kt_account_relogin_user_tip);
                    break;
            }
        }else if(!TextUtils.isEmpty(Tools.getSnsType())){
            //来自sns的登陆
            ImageView loginImage = (ImageView) view.findViewById(R.id.kt_account_loginwithsns_iv);
            TextView loginButton = (TextView) view.findViewById(R.id.kt_account_loginwithsns);
            loginButton.setOnTouchListener(new ItemTouchListener());
    
            // Icon, name and button text all use the same Tools.getSnsType() value tested in
            // getLayoutId. The localized channel name is put into the format string after
            // ToastUtil.toFormatString converts it.
            Drawable drawable = KTSNS.localizedIcon(activity, Tools.getSnsType(), "size_login", null);
            String channelName = KTSNS.localizedName(activity, Tools.getSnsType(), null);
            loginImage.setImageDrawable(drawable);
            String fromSNS = getContext().getString(R.string.kt_account_login_from_sns);
            fromSNS = String.format(ToastUtil.toFormatString(fromSNS), channelName);
            loginButton.setText(fromSNS);
        }else{
            //登陆方式
            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
            boolean isLandscape = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270);
            // Both orientations allow at most four columns.
            int maxItemsPerLine = isLandscape ? 4 : 4;
    
            // Region 0 selects the "China" plugin group and any other region "International". This
            // is the same query hasSnsPlugins ran to pick the layout, so kt_snslist is expected
            // here when plugins are found.
            boolean useChinaSNS = Environment.getRegion() == 0;
            ArrayList<KTPlugin> plugins = KTSNS.pluginsWithActionSupported(activity, "authorize",
                    useChinaSNS ? "China" : "International", true);
            if(plugins != null && !plugins.isEmpty()){
                GridView gv = (GridView)view.findViewById(R.id.kt_snslist);
                gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
                
                int itemsPerLine = Math.min(plugins.size(), maxItemsPerLine);
                gv.setNumColumns(itemsPerLine);
             
                int itemWidth = activity.getResources().getDimensionPixelSize(R.dimen.kt_login_sns_item);
                // Spacing scales with item width. For a 60px item, portrait gives 40px horizontal
                // and 15px vertical spacing, and landscape gives 30px and 10px (integer division).
                int spacing = isLandscape ? (itemWidth / 2) : (2 * itemWidth / 3);
                
                int vSpacing = isLandscape?(itemWidth / 6): (itemWidth / 4); 
                gv.setVerticalSpacing(vSpacing);
                gv.setHorizontalSpacing(spacing);
                ViewGroup parent = (ViewGroup)gv.getParent();
                // The same vertical spacing pads the grid's parent above and below, so the outer
                // rows get the same gap as between rows.
                parent.setPadding(0, vSpacing, 0, vSpacing);
                
                // The width fits the columns exactly: 60px items, 40px spacing and 3 columns give
                // (60+40)*3-40 = 260px, and a single column gives 60+40 = 100px. The LinearLayout
                // params assume the parent is a LinearLayout and centre the grid in it.
                int i = itemsPerLine > 1 ? ((itemWidth + spacing) * itemsPerLine - spacing) : (itemWidth + spacing);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(i, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                gv.setLayoutParams(params);
                gv.setAdapter(new SnsPluginAdapter(activity, plugins));
            }
            
        }
    }

    @Override
    public void onDestroy(Context c) {
        if (!LoginManager.isLoggedIn()) {
            // Leaving the screen with no logged-in user is reported as a cancelled login.
            NotificationCenter.post("com.elmetia.notification.account.login.cancel");
        }
        
        // Only the sns-supported layout has kt_snslist, so the lookup can return null. Detaching
        // the adapter drops its hold on the activity and the plugin list.
        GridView gv = (GridView)getView().findViewById(R.id.kt_snslist);
        if(gv != null){
            gv.setAdapter(null);
        }
     
        super.onDestroy(c);
    }

    @Override
    public void handleNotification(Notification notification) {
        if (notification.isNamed("elmetia.notification.login.sns.request")) {
            // The payload is the plugin name that SnsPluginAdapter stored as the sns type.
            startSnsLogin(getContext(), (String) notification.payload);
        } else if (notification.isNamed("com.elmetia.notification.account.loginorregister.finish")) {
            backInVertical(getContext());
        }
    }

    private boolean hasSnsPlugins() {
        // Same region-based query as onViewCreated. Both null and an empty list mean no sns login
        // is offered.
        boolean useChinaSNS = Environment.getRegion() == 0;
        ArrayList<KTPlugin> plugins = KTSNS.pluginsWithActionSupported(getContext(), "authorize",
                useChinaSNS ? "China" : "International", true);
        return plugins != null && !plugins.isEmpty();
    }

    private void startSnsLogin(Context c, final String snsType) {
        LoginManager.loginWithSns(snsType, new KTAccountManager.KTLoginListener() {

            @Override
            public void onLoginResult(boolean success, KTUser user, KTError error) {
                // The callback can arrive after the screen is destroyed. The result is then
                // ignored, success included, so completeLogin never runs for a destroyed
                // controller.
                if (!isDestroyed()) {
                    if (success) {
                        ToastUtil.show(R.string.kt_account_login_sucess);
                        // Records the login for rewards under the now-current user id and the sns
                        // type, before completeLogin takes over.
                        RewardManager.getInstance().recordLogin(LoginManager.getCurrentUserId(), snsType);
                        LoginManager.completeLogin(getContext(), loginSettings, AccountLoginController.this);
                    } else {
                        // Three error codes get their own localized message, and the first of them
                        // names the sns channel. Any other code shows the error's own description.
                        // This path expects error to be non-null.
                        switch (error.code) {
                            case 11001:
                                String format = AppContext.getContext().getString(R.string.kt_account_sns_not_authorized);
                                ToastUtil.show(String.format(ToastUtil.toFormatString(format), KTSNS.localizedName(AppContext.getContext(), snsType, null)));
                                break;
                            case 11005:
                                ToastUtil.show(R.string.kt_account_sns_invalid_token);
                                break;
                            case 11009:
                                ToastUtil.show(R.string.kt_account_client_not_installed);
                                break;
                            default:
                                ToastUtil.show(error.description);
                        }
                    }
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        Context c = getContext();
        int id = v.getId();
        if (id == R.id.kt_account_loginwithsns) {
            startSnsLogin(c, Tools.getSnsType());

        } else if (id == R.id.kt_account_createnew_user) {
            // Each pushed controller gets the same loginSettings, so mode, skin and completion
            // carry through the whole flow.
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("login_settings", loginSettings);
            PhoneCodeLoginController registerController = new PhoneCodeLoginController(c, null, params);
            pushControllerInHorizontal(c, registerController);
        } else if (id == R.id.kt_account_register_by_email) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("login_settings", loginSettings);
            pushControllerInHorizontal(c, new EmailVerifyController(c, null, params));
        } else if (id == R.id.kt_account_loginwithexist_account) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("login_settings", loginSettings);
            PhoneLoginController ownerController = new PhoneLoginController(getContext(), null, params);
            pushControllerInHorizontal(getContext(), ownerController);
        } else if (id == R.id.kt_account_relogin_user) {
            LoginInfo info = LoginInfo.of(c);
            if(info != null){
                // The status is checked again here. hideLoading runs first in the callback on both
                // success and failure, so the showLoading below is always matched.
                switch(info.status){
                    case LoginInfo.STATUS_RELOGIN:
                        showLoading();
                        LoginManager.loginWithGameUser(info.gameUserId, new KTAccountManager.KTGameUserLoginListener() {
    
                            @Override
                            public void onLoginResult(boolean success, String gameUserId, KTUser user, KTError error) {
                                hideLoading();
                                if(success){
                                    ToastUtil.show(R.string.kt_account_login_sucess);
                                    LoginManager.completeLogin(getContext(), loginSettings, AccountLoginController.this);
                                }else{
                                    ErrorHandler.handleError(error);
                                }
                            }
                        });
                        break;
                }
            }
        }
    }

    @Override
    protected int[] viewsHasClickEvent() {
        // Each id listed here has a branch in onClick.
        return new int[] { R.id.kt_account_loginwithsns, R.id.kt_account_createnew_user, R.id.kt_account_register_by_email, R.id.kt_account_loginwithexist_account, R.id.kt_account_relogin_user };
    }

    @Override
    public void onBackPressed(Context context) {
        // Mode 0 always closes. Mode 1 closes only under the rule that gave the title bar a back
        // button: a stored SSO account and no sns type. Any other mode ignores back.
        if(loginSettings.mode == 0){
            backInVertical(context);
        }else if(loginSettings.mode == 1){
            if(AccountStore.getSsoAccount(context, true) != null && TextUtils.isEmpty(Tools.getSnsType())){
                backInVertical(context);
            }
        }
    }
    
    @Override
    protected int getSkin() {
        return loginSettings.skin;
    }
    
    @Override
    protected void onApplySkin(Context context, View view, int skin) {
    }
    
    /**
     * Adapter for the sns grid. Each cell shows one plugin's medium icon, and a tap posts the sns
     * request notification, so cells keep no reference to the controller.
     */
    static class SnsPluginAdapter extends BaseAdapter {

        Context context;
        ArrayList<KTPlugin> plugins;

        public SnsPluginAdapter(Context context, ArrayList<KTPlugin> plugins) {
            this.context = context;
            this.plugins = plugins;
        }

        @Override
        public int getCount() {
            return plugins == null ? 0 : plugins.size();
        }

        @Override
        public Object getItem(int position) {
            return plugins == null ? null : plugins.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are not used; every item reports 0.
            return 0;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The plugin's name serves as the sns type for both the icon lookup and the
            // notification payload.
            final String snsType = plugins.get(position).getName(context);
            View v = convertView;
            // Recycled cells are reused. The icon and click listener are replaced on every call,
            // so a reused cell never keeps an earlier plugin. Inflating casts context to Activity,
            // which onViewCreated supplies.
            if(v == null){
                v = ((Activity)context).getLayoutInflater().inflate(R.layout.kt_item_login_snsplugin, null);
            }
            
            ImageView iv = (ImageView)v.findViewById(R.id.kt_login_sns_icon_iv);
            Drawable drawable = KTSNS.localizedIcon(context, snsType, "medium", null);
            iv.setImageDrawable(drawable);
            iv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Notification notification = new Notification("elmetia.notification.login.sns.request");
                    notification.payload = snsType;
                    NotificationCenter.post(notification);
                }
            });
            return v;
        }
    }
}
