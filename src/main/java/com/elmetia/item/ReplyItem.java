/*
 * Shows one reply in the topic_item layout: its author, its text and a line naming the topic it
 * answers, on a background that alternates by position. A tap passes the reply's topic, not the
 * reply, as action 1, while getData returns the reply itself.
 */
package com.elmetia.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.model.ReplyModel;
import com.elmetia.res.R;

/**
 * A reply among the search results of the topic list, with the topic it answers; a tap raises
 * action 1 with that topic.
 */
public class ReplyItem extends ListItem {
    private final ReplyModel model;
    /**
     * Only its parity counts: places 0 and 2 get kt_row_even, while 1 and 3 get kt_row_odd.
     */
    private final int index;

    /**
     * @param index the row's place in the results, which sets its shade
     */
    public ReplyItem(ReplyModel model, ActionListener listener, int index) {
        this.model = model;
        this.index = index;
        setActionListener(listener);
    }

    @Override
    public Object getData() {
        return model;
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {
        if (convertView == null) {
            convertView = LayoutInflater.from(AppContext.getContext()).inflate(R.layout.topic_item, null);
        }
        Context context = convertView.getContext();
        // The background is set on every call because a recycled view may come from a row of the
        // other parity.
        convertView.setBackgroundResource(index % 2 == 0 ? R.color.kt_row_even : R.color.kt_row_odd);
        ((TextView) convertView.findViewById(R.id.topic_item_author)).setText(TopicItem.authorName(context, model.user));
        ((TextView) convertView.findViewById(R.id.topic_item_content)).setText(model.content);
        ((TextView) convertView.findViewById(R.id.topic_item_info))
                .setText(context.getString(R.string.topic_reply_to, model.topic.title));
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives the answered topic, so opening it needs no lookup from the
                // reply.
                performAction(1, model.topic);
            }
        });
        return convertView;
    }
}
