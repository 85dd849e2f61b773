/*
 * Builds a focusable popup holding a centered row with one text button per SNS plug-in that
 * supports the postStatus action in the app's region. Each button dismisses the popup and then
 * shares the options through ShareManager under that plug-in's name; the caller shows the returned
 * popup.
 */
package com.elmetia.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.kryptanium.plugin.KTPlugin;
import com.kryptanium.plugin.sns.KTSNS;
import com.elmetia.core.Environment;
import com.elmetia.res.R;
import com.elmetia.share.ShareManager;
import com.elmetia.share.ShareOptions;

import java.util.ArrayList;

/**
 * A row of the SNS plug-ins that can post a status; a tap shares the options' text and image there.
 */
public class SharePopup extends PopupWindow {
    public SharePopup(View content, int width, int height) {
        super(content, width, height, true);
    }

    public static SharePopup create(final Activity activity, int width, int height, final ShareOptions options) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER);
        row.setBackgroundColor(activity.getResources().getColor(R.color.kt_row_even));
        final SharePopup popup = new SharePopup(row, width, height);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ArrayList<KTPlugin> plugins = KTSNS.pluginsWithActionSupported(activity, "postStatus",
                Environment.getRegion() == 0 ? "China" : "International");
        // With showSnsPlatforms false no buttons are added and the row stays empty.
        for (int i = 0; options.showSnsPlatforms && i < plugins.size(); i++) {
            // The plug-in's name is passed to ShareManager and also used to look up its localized
            // label.
            final String snsType = plugins.get(i).getName(activity);
            TextView button = new TextView(activity);
            button.setText(KTSNS.localizedName(activity, snsType, snsType));
            button.setTextColor(activity.getResources().getColor(R.color.kt_titlebar));
            button.setPadding(24, 24, 24, 24);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    ShareManager.share(snsType, snsType, activity, options);
                }
            });
            row.addView(button);
        }
        return popup;
    }
}
