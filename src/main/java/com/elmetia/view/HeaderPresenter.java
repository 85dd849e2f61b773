/*
 * Builds a topic's header view once from the model and keeps it: the constructor inflates the
 * layout, wires the three buttons to raise their action with the model through the action
 * listener, loads the first image if there is one and fills in the texts with refresh(). Any event
 * redraws from the model, so the counts and the delete or report button follow changes made to the
 * same model object.
 */
package com.elmetia.view;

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
import com.elmetia.model.TopicDetailModel;
import com.elmetia.res.R;
import com.elmetia.tools.ImageLoader;

/**
 * The head of a topic's page: the topic's author, text, image and counts. Its buttons raise, with
 * the topic, action 1001 (delete; own topics only), 1002 (report; others' topics) and 1003 (like);
 * event 1 redraws it.
 */
public class HeaderPresenter extends ListItem {
    private final TopicDetailModel model;
    private final View view;
    private final ImageLoader imageLoader = new ImageLoader(this, ImageCache.getMediumCache());

    public HeaderPresenter(TopicDetailModel model, ActionListener listener) {
        this.model = model;
        setActionListener(listener);
        // Inflated with no parent, so the list that shows the item attaches it; the button wiring
        // below looks its views up in it, so this must come first.
        view = LayoutInflater.from(AppContext.getContext()).inflate(R.layout.topic_header, null);
        button(R.id.topic_header_like, 1003);
        button(R.id.topic_header_delete, 1001);
        button(R.id.topic_header_report, 1002);
        ImageView image = (ImageView) view.findViewById(R.id.topic_header_image);
        // Only the first URL is shown; with none the image takes no space.
        image.setVisibility(model.imageUrls.isEmpty() ? View.GONE : View.VISIBLE);
        if (!model.imageUrls.isEmpty()) {
            imageLoader.load(model.imageUrls.get(0), image);
        }
        refresh();
    }

    public View getView() {
        return view;
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {
        // Hands back the same view whatever convertView is, so the list never reuses another row's
        // view for the header.
        return view;
    }

    @Override
    public Object getData() {
        return model;
    }

    @Override
    public void onEvent(int what, int arg, Object obj) {
        // Ignores what, arg and obj: every event just redraws.
        refresh();
    }

    /**
     * Shows the topic's data as it is now.
     */
    public void refresh() {
        Context context = view.getContext();
        ((TextView) view.findViewById(R.id.topic_header_author)).setText(TopicItem.authorName(context, model.user));
        ((TextView) view.findViewById(R.id.topic_header_content)).setText(model.content);
        ((TextView) view.findViewById(R.id.topic_header_info))
                .setText(context.getString(R.string.topic_counts, model.likeCount, model.replyCount));
        ((TextView) view.findViewById(R.id.topic_header_like)).setText(context.getString(R.string.topic_like, model.likeCount));
        // Exactly one of delete and report is visible: delete for the user's own topic, report for
        // anyone else's.
        boolean own = model.user.isSelf();
        view.findViewById(R.id.topic_header_delete).setVisibility(own ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.topic_header_report).setVisibility(own ? View.GONE : View.VISIBLE);
    }

    private void button(int id, final int action) {
        view.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performAction(action, model);
            }
        });
    }
}
