/*
 * Binds a stored account as a picker row and keeps the picker's single check. Each row holds its
 * own selected flag. A tap flips that flag, and when the flag turns on it clears the flag on every
 * other AccountListItem in the same adapter. It then refreshes the adapter so all rows redraw, and
 * only after that tells the listener.
 */
package com.elmetia.chat.item;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.imagecache.ImageCache;
import com.elmetia.model.StoredAccount;
import com.elmetia.res.R;
import com.elmetia.tools.ImageLoader;

/**
 * A stored account in the account picker: avatar, nickname and a check. One row of the list is
 * checked at a time; a tap checks the row (action 0 with the account) or unchecks it (action 1).
 */
public class AccountListItem extends ListItem {
    private final StoredAccount model;
    private boolean selected;
    private final ImageLoader avatarLoader = new ImageLoader(this, ImageCache.getThumbnailCache());

    /**
     * The constructor does not clear other rows, so the caller must pass true for at most one
     * account or several checks will show until the first tap.
     */
    public AccountListItem(ActionListener listener, StoredAccount model, boolean selected) {
        setActionListener(listener);
        this.model = model;
        this.selected = selected;
        avatarLoader.setPlaceholder(R.drawable.default_avatar);
    }

    @Override
    public Object getData() {
        return model;
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {
        // A recycled view always comes from a row of this class, because ListAdapter gives each
        // item class its own view type.
        if (convertView == null) {
            convertView = LayoutInflater.from(AppContext.getContext()).inflate(R.layout.account_list_item, null);
        }
        ((TextView) convertView.findViewById(R.id.account_item_nickname)).setText(model.profile.nickname);
        ImageView avatar = (ImageView) convertView.findViewById(R.id.account_item_avatar);
        // A null avatar URL sets the default image directly, so a recycled view does not keep the
        // previous account's avatar.
        if (model.profile.avatarUrl != null) {
            avatarLoader.load(ImageLoader.getResizedUrl(model.profile.avatarUrl, 120, 120), avatar);
        } else {
            avatar.setImageResource(R.drawable.default_avatar);
        }
        // INVISIBLE rather than GONE keeps the check's room in the layout, so the nickname does
        // not shift when the row is checked.
        convertView.findViewById(R.id.account_item_check).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        // The listener is set again on each bind so a recycled view acts on this row's account and
        // flag.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selected = !selected;
                if (selected) {
                    // Rows of other classes in the adapter are skipped.
                    for (int i = 0; i < getAdapter().getCount(); i++) {
                        Object other = getAdapter().getItem(i);
                        if (other != AccountListItem.this && other instanceof AccountListItem) {
                            ((AccountListItem) other).selected = false;
                        }
                    }
                }
                // Other rows' flags changed without their views knowing, so the whole list is
                // redrawn before the action goes out.
                getAdapter().refresh();
                // Tapping the checked row sets selected to false, so action 1 goes out with the
                // account. Tapping an unchecked row sends action 0.
                performAction(selected ? 0 : 1, model);
            }
        });
        return convertView;
    }
}
