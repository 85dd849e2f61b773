/*
 * Offers three ways to add a friend on one screen. Tapping the recommend row or the nearby row
 * pushes the matching screen sideways. The social-network row first fetches the player's friends
 * through the first plug-in that supports "getFriends", and pushes a list of them only if that
 * fetch succeeds. The row is hidden when no plug-in is found for the current region, and the
 * plug-in name picked in onViewCreated is the one later clicks use.
 */
package com.elmetia.friends;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.kryptanium.plugin.KTPlugin;
import com.kryptanium.plugin.sns.KTSNS;
import com.elmetia.controller.BaseController;
import com.elmetia.core.Environment;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.res.R;
import com.elmetia.tools.ToastUtil;

import java.util.ArrayList;

/**
 * The ways to add a friend: recommended players, players nearby, and the player's friends on a
 * social network whose plug-in lists them.
 */
public class AddFriendController extends BaseController {
    /**
     * Name of the plug-in picked in onViewCreated; it stays null when none matched, and then the
     * row is hidden.
     */
    private String snsType;

    public AddFriendController(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.add_friend;
    }

    @Override
    protected View createTitlebar(Context context) {
        TitleBarFactory.TitleBarOptions options = new TitleBarFactory.TitleBarOptions();
        options.showBack = true;
        options.title = context.getString(R.string.add_friend_title);
        return TitleBarFactory.createTitleBar(context, this, options);
    }

    @Override
    protected void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        // Region 0 asks for plug-ins of "China" and any other region for "International"; only the
        // first plug-in returned is used.
        ArrayList<KTPlugin> plugins = KTSNS.pluginsWithActionSupported(context, "getFriends",
                Environment.getRegion() == 0 ? "China" : "International");
        TextView sns = (TextView) view.findViewById(R.id.add_friend_sns);
        if (plugins.isEmpty()) {
            sns.setVisibility(View.GONE);
        } else {
            snsType = plugins.get(0).getName(context);
            sns.setText(context.getString(R.string.add_friend_sns, KTSNS.localizedName(context, snsType, snsType)));
        }
    }

    @Override
    protected int[] viewsHasClickEvent() {
        return new int[]{R.id.add_friend_recommend, R.id.add_friend_nearby, R.id.add_friend_sns};
    }

    @Override
    public void onClick(View v) {
        final Context context = getContext();
        if (v.getId() == R.id.add_friend_recommend) {
            pushControllerInHorizontal(context, new RecommendFriendsFragment(context, null));
        } else if (v.getId() == R.id.add_friend_nearby) {
            pushControllerInHorizontal(context, new NearbyFriendController(context, null));
        } else {
            showLoading();
            // The loading indicator is hidden in the callback whatever the outcome; on failure the
            // error is shown as a toast and no screen is pushed.
            KTSNS.getFriends(context, snsType, (success, friends, error) -> {
                hideLoading();
                if (success) {
                    pushControllerInHorizontal(context, new SnsFriendsFragment(context, new Intent().putExtra("sns-type", snsType), friends));
                } else {
                    ToastUtil.show(error);
                }
            });
        }
    }
}
