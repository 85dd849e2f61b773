/*
 * Binds one reply to the reply layout and turns its like, report and delete buttons into actions
 * that all carry the reply model. Which of report and delete shows depends on whether the reply's
 * user is the signed-in user. Any event redraws the row through the adapter.
 */
package com.elmetia.chat.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.imagecache.ImageCache;
import com.elmetia.item.TopicItem;
import com.elmetia.model.ReplyDataModel;
import com.elmetia.res.R;
import com.elmetia.tools.ImageLoader;

/**
 * A reply on a topic's page: author, text, image and likes. Its buttons raise, with the reply,
 * action 0 (report; others' replies), 1 (delete; own replies) and 2 (like); event 1 redraws it.
 */
public class ReplyItemViewModel extends ListItem {
    private final ReplyDataModel model;
    /**
     * Uses the medium cache, not the thumbnail cache the avatar rows use, because this loader
     * fills the reply's picture.
     */
    private final ImageLoader imageLoader = new ImageLoader(this, ImageCache.getMediumCache());

    public ReplyItemViewModel(ActionListener listener, ReplyDataModel model) {
        setActionListener(listener);
        this.model = model;
    }

    @Override
    public Object getData() {
        return model;
    }

    @Override
    public void onEvent(int what, int arg, Object obj) {
        // Every event redraws the row, whatever its what, arg and obj. refreshItem ignores a
        // position outside the list.
        getAdapter().refreshItem(getPosition());
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {
        if (convertView == null) {
            convertView = LayoutInflater.from(AppContext.getContext()).inflate(R.layout.reply_item, null);
        }
        Context context = convertView.getContext();
        ((TextView) convertView.findViewById(R.id.reply_item_author)).setText(TopicItem.authorName(context, model.user));
        ((TextView) convertView.findViewById(R.id.reply_item_content)).setText(model.content);
        ImageView image = (ImageView) convertView.findViewById(R.id.reply_item_image);
        // Only the first image URL is ever shown. GONE removes the empty image area for a reply
        // without pictures.
        image.setVisibility(model.imageUrls.isEmpty() ? View.GONE : View.VISIBLE);
        if (!model.imageUrls.isEmpty()) {
            imageLoader.load(model.imageUrls.get(0), image);
        }
        TextView like = (TextView) convertView.findViewById(R.id.reply_item_like);
        // The topic_like string is filled with the like count.
        like.setText(context.getString(R.string.topic_like, model.likeCount));
        button(like, 2);
        // For an own reply the delete button shows and report is hidden. For someone else's reply
        // report shows and delete is hidden.
        boolean own = model.user.isSelf();
        button(convertView.findViewById(R.id.reply_item_report), 0).setVisibility(own ? View.GONE : View.VISIBLE);
        button(convertView.findViewById(R.id.reply_item_delete), 1).setVisibility(own ? View.VISIBLE : View.GONE);
        return convertView;
    }

    /**
     * Sets the click listener again on every bind, so a recycled view raises the action for this
     * reply. It returns the view so that visibility can be chained onto the call.
     */
    private View button(View view, final int action) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAction(action, model);
            }
        });
        return view;
    }
}
