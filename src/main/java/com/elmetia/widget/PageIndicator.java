/*
 * Keeps one ImageView per page and redraws all of them through update() whenever the drawables,
 * spacing, count or current page change, so the setters can be called in any order.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of dots, one a page, the current page's drawn with the active drawable.
 */
public class PageIndicator extends LinearLayout {
    private int activeDrawable;
    private int inactiveDrawable;
    private int currentPage;
    private int spacing;

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setActiveDrawable(int resId) {
        activeDrawable = resId;
        update();
    }

    public void setInactiveDrawable(int resId) {
        inactiveDrawable = resId;
        update();
    }

    public void setIndicatorSpacing(int pixels) {
        spacing = pixels;
        update();
    }

    public void setPageCount(int count) {
        removeAllViews();
        for (int i = 0; i < count; i++) {
            addView(new ImageView(getContext()));
        }
        update();
    }

    public void setCurrentPage(int page) {
        currentPage = page;
        update();
    }

    private void update() {
        for (int i = 0; i < getChildCount(); i++) {
            ImageView dot = (ImageView) getChildAt(i);
            // Example: with 3 pages and page 1 current, dots 0 and 2 get the inactive drawable; a
            // page outside the count leaves every dot inactive.
            dot.setImageResource(i == currentPage ? activeDrawable : inactiveDrawable);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Spacing goes before every dot but the first, so it falls only between dots.
            params.leftMargin = i == 0 ? 0 : spacing;
            dot.setLayoutParams(params);
        }
    }
}
