package com.elmetia.core.ui;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.util.DensityUtils;
import com.elmetia.account.login.AccountLoginController;
import com.elmetia.account.login.AccountSelectController;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.UrlBuilder;
import com.elmetia.login.AccountStore;
import com.elmetia.login.LoginManager;
import com.elmetia.login.LoginSettings;
import com.elmetia.network.request.NetRequests;
import com.elmetia.model.UserProfile;
import com.elmetia.open.KTError;
import com.elmetia.profile.UserProfileController;
import com.elmetia.res.R;
import com.elmetia.tools.ToastUtil;
import com.elmetia.validation.FieldCondition;
import com.elmetia.validation.LengthRule;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * What the screens share: the size of the content, telling the player of a failure, the ways into
 * sign-in, and the picker.
 */
public class ErrorHandler {
    /**
     * Hears the choice of a picker.
     */
    public interface PickerListener {
        /**
         * position is the index in the items handed to showPicker.
         */
        void onItemSelected(int position, Object item);

        /**
         * The text of an item in the picker; null shows the item's own text.
         */
        String getItemTitle(Object item);

        void onCancel();
    }

    public static int getContentWidth() {
        // This is the whole display's size, not the size of any view.
        return AppContext.getContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getContentHeight() {
        return AppContext.getContext().getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Shows a failure: a KTError's description, or a text.
     */
    public static void handleError(Object error) {
        // A null error shows nothing.
        if (error instanceof KTError) {
            ToastUtil.show(((KTError) error).description);
        } else if (error != null) {
            ToastUtil.show(error.toString());
        }
    }

    /**
     * @return true when the device is online; otherwise the player is told and false
     */
    public static boolean checkNetworkAvailable(BaseController controller) {
        ConnectivityManager manager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // null when no network is active.
        NetworkInfo network = manager.getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            return true;
        }
        ToastUtil.show(R.string.elmetia_network_unavailable);
        return false;
    }

    /**
     * Follows the action of a list row that leads to another screen: a user's row opens that
     * user's profile.
     */
    public static void handleAction(BaseController controller, Object target) {
        // Targets of any other kind are ignored.
        if (target instanceof UserProfile) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            // The profile screen takes the user under "model".
            params.put("model", target);
            Context context = AppContext.getContext();
            controller.pushControllerInHorizontal(context, new UserProfileController(context, null, params));
        }
    }

    /**
     * The look of the community's lists: rows show their own pressed state, over no cache colour.
     */
    public static void setupListView(ListView listView) {
        // A transparent selector, so the rows draw their own pressed state.
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setCacheColorHint(Color.TRANSPARENT);
    }

    /**
     * A line of text over a list, which the listener hears tapped.
     */
    public static View createHeaderView(Context context, String text, View.OnClickListener listener) {
        TextView header = new TextView(context);
        header.setText(text);
        // Padding in pixels, not scaled by density.
        header.setPadding(24, 16, 24, 16);
        header.setOnClickListener(listener);
        return header;
    }

    /**
     * The row view that shows the item now, or null while it is scrolled out of sight.
     */
    public static View findItemView(ListView listView, ListItem item) {
        for (int i = 0; i < listView.getChildCount(); i++) {
            // Child i sits at position first visible plus i: with first visible 10, child 2 is
            // position 12.
            int position = listView.getFirstVisiblePosition() + i;
            // Positions past the adapter's count are skipped. The item is matched by identity
            // (==), not equals.
            if (position < listView.getCount() && listView.getItemAtPosition(position) == item) {
                return listView.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Tells the media store's observers (the album) of a new photo.
     */
    public static void scanMedia(ContentResolver resolver, Uri uri) {
        // Only notifies the uri's observers; the file itself is not scanned.
        resolver.notifyChange(uri, null);
    }

    /**
     * Shows an image over the content, from its bytes, else a file, else a URL.
     */
    public static void showImage(byte[] data, String path, String url) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        // The bytes go in the map, while the path and URL go as extras. The preview screen chooses
        // among them.
        map.put("image_data", data);
        Intent extras = new Intent();
        extras.putExtra("image_path", path);
        extras.putExtra("image_url", url);
        Context context = AppContext.getContext();
        ControllerStack.getInstance().push(context, new ScreenshotPreviewController(context, extras, map), null, null);
    }

    /**
     * Shows a text under a title bar with a back button, over the content.
     * @param context null for the community's window
     */
    public static void showMessage(Context context, String title, String content) {
        Context shown = context != null ? context : AppContext.getContext();
        // Always pushed onto the window's content manager with no animations. The context only
        // builds the controller.
        ControllerStack.getInstance().push(shown, new MessageController(shown, content, title), null, null);
    }

    /**
     * The rule of a password field: 6 to 18 characters (Tools.checkPassword also refuses all but
     * letters, digits and _).
     */
    public static void addPasswordRule(FieldCondition condition) {
        // Only the length is checked here.
        condition.addRule(new LengthRule(6, 18));
    }

    /**
     * @return true when a user is signed in; otherwise the sign-in shows and false
     */
    public static boolean checkLogin(BaseController controller) {
        if (LoginManager.isLoggedIn()) {
            return true;
        }
        showLogin(controller);
        return false;
    }

    public static void showLogin(BaseController controller) {
        showLogin(controller, new LoginSettings());
    }

    public static void showLogin(BaseController controller, LoginSettings settings) {
        // The sign-in slides in vertically over the given screen.
        controller.pushControllerInVertical(AppContext.getContext(), createLoginController(settings));
    }

    /**
     * The first screen of a sign-in with these settings: the accounts stored on the device when it
     * has any that are enabled, else the login home.
     */
    public static BaseController createLoginController(LoginSettings settings) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("login_settings", settings);
        Context context = AppContext.getContext();
        // true asks only for enabled accounts; with none, the login home is shown.
        if (AccountStore.getSsoAccount(context, true) != null) {
            return new AccountSelectController(context, null, params);
        }
        return new AccountLoginController(context, null, params);
    }

    /**
     * Starts the sign-in over: its first screen takes the place of the given one.
     */
    public static void restartLogin(BaseController controller, LoginSettings settings) {
        // The new sign-in is pushed before the given screen closes, so the sign-in is already on
        // the stack when that screen goes.
        showLogin(controller, settings);
        controller.close(AppContext.getContext(), null, null);
    }

    /**
     * Fetches the terms of service and shows them on a screen of their own.
     * @return the request's tag
     */
    public static int openPolicy(final Context context, final BaseController controller) {
        KTNetRequest request = NetRequests.createRequest(UrlBuilder.buildUrl("account/policy"), false, new KTNetRequestListener() {
            @Override
            public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
                if (success) {
                    // The reply is taken to be a JSONObject. optString gives "" for a missing
                    // title or content.
                    JSONObject policy = (JSONObject) result;
                    // Pushed from the screen that asked, with the context passed in.
                    controller.pushControllerInHorizontal(context,
                            new MessageController(context, policy.optString("content"), policy.optString("title")));
                } else {
                    handleError(error);
                }
            }
        });
        return NetRequests.send(request);
    }

    /**
     * Whether the screen may show a picker now: it is shown and not gone.
     */
    public static boolean canShowPicker(BaseController controller) {
        return !controller.isPaused() && !controller.isDestroyed();
    }

    /**
     * The gender picker: male (1) or female (2), the current one checked; the listener hears
     * position 0 for male, 1 for female.
     */
    public static void showPicker(Context context, int gender, View view, PickerListener listener) {
        ArrayList<String> genders = new ArrayList<String>(Arrays.asList(context.getString(R.string.gender_male),
                context.getString(R.string.gender_female)));
        // Gender 1 checks index 0 and 2 checks index 1; any other value, such as 0, gives -1 and
        // checks none.
        showPicker(context, null, genders, gender - 1, view, listener);
    }

    /**
     * Offers the items in a dialog, the selected one checked (-1 for none); the listener hears the
     * pick, or the cancel.
     */
    public static void showPicker(Context context, String title, final ArrayList<?> items, int selected, View view,
                                  final PickerListener listener) {
        // The keyboard is hidden first, so it does not cover the dialog.
        DensityUtils.hideSoftInput(view);
        String[] titles = new String[items.size()];
        for (int i = 0; i < titles.length; i++) {
            String itemTitle = listener.getItemTitle(items.get(i));
            // When the listener gives null, the item's String.valueOf is shown, "null" for a null
            // item.
            titles[i] = itemTitle != null ? itemTitle : String.valueOf(items.get(i));
        }
        new AlertDialog.Builder(context).setTitle(title)
                .setSingleChoiceItems(titles, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissed before the listener runs, so the listener may open another
                        // dialog.
                        dialog.dismiss();
                        listener.onItemSelected(which, items.get(which));
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Heard only on the back key or a tap outside; there is no cancel button.
                        listener.onCancel();
                    }
                }).show();
    }
}
