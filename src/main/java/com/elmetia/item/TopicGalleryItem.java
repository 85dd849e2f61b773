/*
 * Builds one page of the topic gallery from the topic's first image and title, and makes that page
 * fill the whole gallery.
 */
package com.elmetia.item;

import android.view.View;
import android.widget.Gallery;

import com.elmetia.core.ui.ActionListener;
import com.elmetia.model.TopicDetailModel;
import com.elmetia.res.R;

/**
 * A page of the home page's topic gallery: the topic's first image and its title.
 */
@SuppressWarnings("deprecation")
public class TopicGalleryItem extends GalleryItem {
    public TopicGalleryItem(TopicDetailModel model, ActionListener listener) {
        // With no images the URL passed is null; the loading drawable is the image the base item
        // is given to show in its place.
        super(model, model.imageUrls.isEmpty() ? null : model.imageUrls.get(0), model.title, R.drawable.elmetia_image_icon_loading);
        setActionListener(listener);
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {
        View view = super.getView(convertView, isScrolling);
        // Gallery.LayoutParams at MATCH_PARENT in both directions replace whatever layout params
        // the base view had, so each page is as large as the gallery.
        view.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
        return view;
    }
}
