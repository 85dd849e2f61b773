/*
 * Shows one topic row by filling a recycled or newly inflated topic_item layout with the author,
 * the text and the like and reply counts. A tap hands the topic to the listener.
 */
package com.elmetia.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.model.TopicDetailModel;
import com.elmetia.model.UserProfile;
import com.elmetia.res.R;

/**
 * A topic in the topic list: author, text and counts; a tap raises action 1 with the topic.
 */
public class TopicItem extends ListItem {
    /**
     * The same object is returned by getData and passed with action 1 on a tap.
     */
    private final TopicDetailModel model;

    public TopicItem(ActionListener listener, TopicDetailModel model) {
        setActionListener(listener);
        this.model = model;
    }

    @Override
    public Object getData() {
        return model;
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {
        // Rows are recycled: a null convertView gets a freshly inflated layout. Otherwise every
        // field below is overwritten, so nothing of the previously shown topic remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(AppContext.getContext()).inflate(R.layout.topic_item, null);
        }
        Context context = convertView.getContext();
        ((TextView) convertView.findViewById(R.id.topic_item_author)).setText(authorName(context, model.user));
        ((TextView) convertView.findViewById(R.id.topic_item_content)).setText(model.content);
        ((TextView) convertView.findViewById(R.id.topic_item_info))
                .setText(context.getString(R.string.topic_counts, model.likeCount, model.replyCount));
        // The click listener is set again on every bind, because a recycled view still holds the
        // listener of the topic it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAction(1, model);
            }
        });
        return convertView;
    }

    /**
     * The nickname of the author of a topic or reply, or "Anonymous".
     */
    public static String authorName(Context context, UserProfile user) {
        // The user must not be null; an anonymous author shows the localized anonymous label
        // instead of the nickname.
        return user.isAnonymous() ? context.getString(R.string.topic_anonymous) : user.nickname;
    }
}
