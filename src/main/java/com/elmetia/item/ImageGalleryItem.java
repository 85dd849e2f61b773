/*
 * A caption-less gallery entry for a topic's first image, sized into a square as tall as the
 * gallery view.
 */
package com.elmetia.item;

import android.view.View;
import android.widget.LinearLayout;

import com.elmetia.core.ui.ActionListener;
import com.elmetia.model.TopicDetailModel;
import com.elmetia.res.R;
import com.elmetia.widget.HorizontalListView;

/**
 * A topic's first image in the home page's image gallery, as high as the gallery.
 */
public class ImageGalleryItem extends GalleryItem {
    private final HorizontalListView gallery;

    public ImageGalleryItem(TopicDetailModel model, ActionListener listener, HorizontalListView gallery) {
        // imageUrls.get(0) needs at least one image; an empty list throws
        // IndexOutOfBoundsException here.
        super(model, model.imageUrls.get(0), null, R.drawable.elmetia_image_icon_loading);
        setActionListener(listener);
        this.gallery = gallery;
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {
        View view = super.getView(convertView, isScrolling);
        // The gallery's layout height sets both sides: a gallery 200 pixels high gives a 200 by
        // 200 image.
        int size = gallery.getLayoutParams().height;
        view.findViewById(R.id.kt_hot_item_image).setLayoutParams(new LinearLayout.LayoutParams(size, size));
        return view;
    }
}
