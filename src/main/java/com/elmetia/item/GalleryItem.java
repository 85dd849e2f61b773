/*
 * Base of the home page gallery entries. Subclasses pass a model, an image URL, a caption and a
 * placeholder, and getView fills the kt_hot_gallery_item layout from them. The placeholder is both
 * the loader's placeholder and the picture shown when no URL is given.
 */
package com.elmetia.item;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.imagecache.ImageCache;
import com.elmetia.res.R;
import com.elmetia.tools.ImageLoader;

/**
 * An entry of a home page gallery: a picture (the placeholder without one) over a line of text
 * (none when null).
 */
abstract class GalleryItem extends ListItem {
    /**
     * Returned by getData as it is; its type is up to the subclass.
     */
    private final Object model;
    private final String imageUrl;
    private final String text;
    private final int placeholder;
    private final ImageLoader loader = new ImageLoader(this, ImageCache.getThumbnailCache());

    GalleryItem(Object model, String imageUrl, String text, int placeholder) {
        this.model = model;
        this.imageUrl = imageUrl;
        this.text = text;
        this.placeholder = placeholder;
        loader.setPlaceholder(placeholder);
    }

    @Override
    public Object getData() {
        return model;
    }

    @Override
    public View getView(View convertView, boolean isScrolling) {
        if (convertView == null) {
            convertView = LayoutInflater.from(AppContext.getContext()).inflate(R.layout.kt_hot_gallery_item, null);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.kt_hot_item_text);
        // A null caption hides the text line; the text is still set so that a recycled view does
        // not keep an old caption.
        textView.setVisibility(text == null ? View.GONE : View.VISIBLE);
        textView.setText(text);
        ImageView image = (ImageView) convertView.findViewById(R.id.kt_hot_item_image);
        // With no URL, the placeholder is set directly and the loader is not asked.
        if (imageUrl == null) {
            image.setImageResource(placeholder);
        } else {
            loader.load(imageUrl, image);
        }
        return convertView;
    }
}
