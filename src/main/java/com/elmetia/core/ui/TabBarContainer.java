/*
 * Keeps an ordered list of tab items and the view group that shows them, and makes one of them the
 * selected tab. Adding an item sets this container as its owner, so the item's click can call
 * selectItem. selectItem marks only that item as selected, pausing the other routers, and then
 * starts its route. layoutItems splits the bar's length evenly between the items, along the width
 * or the height depending on orientation.
 */
package com.elmetia.core.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elmetia.core.AppContext;
import com.elmetia.res.R;

import java.util.ArrayList;

public class TabBarContainer {
    private ArrayList<TabItem> items = new ArrayList<TabItem>();
    private ViewGroup container;

    public TabBarContainer(){
    }

    public void setContainer(ViewGroup container) {
        this.container = container;
    }

    public synchronized void addItem(TabItem item){
        // Null items and items already added are ignored.
        if (item!=null && items.contains(item)==false) {
            item.owner = this;
            items.add(item);
            // Views of items added before setContainer are not put into the container later.
            if (container!=null) {
                container.addView(item.getView());
            }
        }
    }

    public synchronized void selectItem(TabItem selItem){
        for (TabItem item : items) {
            item.setSelectedState(selItem==item);
        }
        // selItem must not be null. If it is not in the list, every listed item is deselected and
        // selItem is still activated.
        selItem.activate();
    }

    public synchronized void selectItemByTag(int tag) {
        TabItem selItem = findItemByTag(tag);
        if (selItem != null) {
            selectItem(selItem);
        }
    }
    /**
     * Releases every item, which stops its router; their views are not removed from the
     * container.
     */
    public void clearItems() {

        for (TabItem item: items) {
            item.release();
        }

        items.clear();
    }

    public TabItem findItemByTag(int tag){
        if (items != null) {
            for (TabItem item : items) {
                if (item.getTag() == tag) {
                    return item;
                }
            }
        }

        return null;
    }

    public void layoutItems(Context context) {
        boolean isLandscape = AppContext.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (container != null) {
            ViewGroup.LayoutParams params = container.getLayoutParams();
            // In landscape the bar is sized along its height, in portrait along its width.
            if (isLandscape) {
                params.height = ErrorHandler.getContentHeight();
            } else {
                params.width = ErrorHandler.getContentWidth();
            }
            container.setLayoutParams(params);
        }

        Resources resources = context.getResources();

        int w = isLandscape?ErrorHandler.getContentHeight():ErrorHandler.getContentWidth();
        w -= resources.getDimensionPixelSize(R.dimen.kryptanium_tabbar_item_margin) * 2;
        int nItems = items.size();
        if (nItems > 0) {
            // This is integer division. For example, a width of 1080 less two 24 px margins is
            // 1032, so 4 items get 258 px each; any remainder is left over.
            int itemWH = w / nItems;

            for (TabItem item:items) {
                View view = item.getView();
                // The cast holds only when the container is a LinearLayout, since addView gave the
                // views that container's layout params.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                if (isLandscape){
                    params.height = itemWH;
                }else {
                    params.width = itemWH;
                }
                view.setLayoutParams(params);
            }
        }
    }
}
