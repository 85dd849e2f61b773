/*
 * Binds one reward as a single line of text, filling the redemption_reward_row string with the
 * reward's name and count.
 */
package com.elmetia.chat.item;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.open.KTRewardItem;
import com.elmetia.res.R;

/**
 * A row that shows a reward: its name and how many.
 */
public class RewardListItem extends ListItem {
    private final KTRewardItem model;

    public RewardListItem(KTRewardItem model) {
        this.model = model;
    }

    @Override
    public Object getData() {
        return model;
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {
        if (convertView == null) {
            // The cast in the next step needs this layout's root to be the TextView itself.
            convertView = LayoutInflater.from(AppContext.getContext()).inflate(R.layout.redemption_reward_item, null);
        }
        ((TextView) convertView).setText(AppContext.getContext().getString(R.string.redemption_reward_row, model.name, model.count));
        return convertView;
    }
}
