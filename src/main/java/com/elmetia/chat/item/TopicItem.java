package com.elmetia.chat.item;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.model.ActionItem;
import com.elmetia.res.R;

/**
 * An entry of the friends' activity: a tap on the friend's name raises action 0 with the friend, a
 * tap on the row 1 with the topic it is about (null for none).
 */
public class TopicItem extends ListItem {
    private final ActionItem action;

    public TopicItem(ActionListener listener, ActionItem action) {
        setActionListener(listener);
        this.action = action;
    }

    @Override
    public Object getData() {
        return action;
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {
        if (convertView == null) {
            convertView = LayoutInflater.from(AppContext.getContext()).inflate(R.layout.friend_item, null);
        }
        TextView name = (TextView) convertView.findViewById(R.id.friend_item_name);
        name.setText(action.user.nickname);
        name.setOnClickListener(v -> performAction(0, action.user));
        TextView text = (TextView) convertView.findViewById(R.id.friend_item_info);
        text.setText(action.topic == null ? action.text : action.text + ": " + action.topic.title);
        text.setVisibility(View.VISIBLE);
        convertView.setOnClickListener(v -> performAction(1, action.topic));
        return convertView;
    }
}
