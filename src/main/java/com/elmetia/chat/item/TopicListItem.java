package com.elmetia.chat.item;

import android.view.View;

import com.elmetia.core.ui.ActionListener;
import com.elmetia.item.TopicItem;
import com.elmetia.model.TopicDetailModel;
import com.elmetia.res.R;

/**
 * A topic of a user's topic list; on the player's own list, a topic since the list was last seen
 * is marked new. A tap raises action 1 with the topic.
 */
public class TopicListItem extends TopicItem {
    private final boolean isNew;

    /**
     * @param lastQueryTime the server's time when the list was last loaded (0 for never)
     */
    public TopicListItem(TopicDetailModel topic, ActionListener listener, long lastQueryTime, boolean mine) {
        super(listener, topic);
        // Only the player's own list marks anything new; with lastQueryTime 0, every topic with a
        // positive time counts as new.
        isNew = mine && topic.time > lastQueryTime;
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {
        View view = super.getView(convertView, isScrolling);
        // Set on every bind so a recycled view does not keep another topic's mark.
        view.findViewById(R.id.topic_item_new).setVisibility(isNew ? View.VISIBLE : View.GONE);
        return view;
    }
}
