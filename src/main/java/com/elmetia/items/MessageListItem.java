/*
 * Binds one message to a recycled row. The message's type and link choose which action button
 * shows, and its status decides the title weight and whether the button is enabled. Every click
 * passes the message to the listener with an action number. Event 1 from outside marks the message
 * done and redraws the list.
 */
package com.elmetia.items;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.model.MessageItem;
import com.elmetia.res.R;

/**
 * A message of the message box: its title (bold while unread) and text, the button of its kind
 * (claim a reward: action 4, redeem a deep link: 5, open a link: 0) and delete (2); a tap on the
 * row reads it (3). Event 1 marks its reward claimed.
 */
public class MessageListItem extends ListItem {
    private final MessageItem model;

    public MessageListItem(ActionListener listener, MessageItem model) {
        setActionListener(listener);
        this.model = model;
    }

    @Override
    public Object getData() {
        return model;
    }

    @Override
    public void onEvent(int what, int arg, Object obj) {
        // Event 1 sets status "2", the value getView reads as done, then refreshes the adapter so
        // the row is redrawn with its button disabled and showing the claimed or redeemed text.
        if (what == 1) {
            model.status = "2";
            getAdapter().refresh();
        }
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {
        if (convertView == null) {
            convertView = LayoutInflater.from(AppContext.getContext()).inflate(R.layout.message_item, null);
        }
        TextView title = (TextView) convertView.findViewById(R.id.message_item_title);
        title.setText(model.title);
        // Status "0" means unread and is drawn bold; any other status is drawn at normal weight.
        title.setTypeface(null, "0".equals(model.status) ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView) convertView.findViewById(R.id.message_item_content)).setText(model.content);
        convertView.setOnClickListener(click(3));
        convertView.findViewById(R.id.message_item_delete).setOnClickListener(click(2));

        TextView button = (TextView) convertView.findViewById(R.id.message_item_action);
        // Only status "2" counts as done, and it disables whichever button is shown, the link
        // button included.
        boolean done = "2".equals(model.status);
        // Visibility is reset on every bind because a recycled row may still have the button
        // hidden by the last branch from an earlier message.
        button.setVisibility(View.VISIBLE);
        button.setEnabled(!done);
        // The type is checked before the link, so a reward or deep-link message that also has a
        // link still gets its own button. For example, type "reward" with status "2" gives a
        // disabled "claimed" button that raises action 4.
        if ("reward".equals(model.type)) {
            button.setText(done ? R.string.message_claimed : R.string.message_claim);
            button.setOnClickListener(click(4));
        } else if ("deeplink".equals(model.type)) {
            button.setText(done ? R.string.message_redeemed : R.string.message_redeem);
            button.setOnClickListener(click(5));
        } else if (!TextUtils.isEmpty(model.link)) {
            button.setText(R.string.message_open);
            button.setOnClickListener(click(0));
        } else {
            button.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Each listener captures this item's model, so a recycled row reports the message it shows
     * now.
     */
    private View.OnClickListener click(final int action) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAction(action, model);
            }
        };
    }
}
