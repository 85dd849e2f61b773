/*
 * Adapts a list of ListItems to an AdapterView, and each row draws itself through its item's
 * getView. An item learns its adapter through setAdapter when it enters. It gets onRecycle when
 * clearing or removal takes it out. Rows are found again by the item id of their data source. View
 * types are handed out per item class from one map shared by every adapter, so a class keeps the
 * same type across all lists in the run.
 */
package com.elmetia.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter over a list of ListItems. It keeps the list it is given, so a caller that adds to that
 * list and refreshes sees the rows; every change through the adapter refreshes by itself.
 */
public class ListAdapter extends BaseAdapter {
    /**
     * getViewTypeCount returns this fixed number, which gives room for 16 item classes with their
     * own type.
     */
    private static final int VIEW_TYPES = 16;
    /**
     * Static and shared by all adapters, so access goes through synchronized.
     */
    private static final HashMap<Class<?>, Integer> viewTypes = new HashMap<Class<?>, Integer>();

    private ArrayList<ListItem> items;

    public ListAdapter(Context context, AdapterView<?> adapterView, ArrayList<ListItem> items) {
        // A null list is replaced by an empty one, so the other methods never meet a null list.
        this.items = items != null ? items : new ArrayList<ListItem>();
        for (ListItem item : this.items) {
            item.setAdapter(this);
        }
    }

    /**
     * The ListAdapter of a view, also behind the wrapper that a ListView with headers or footers
     * puts around it; null if it has none.
     */
    public static ListAdapter from(AdapterView<?> view) {
        Adapter adapter = view == null ? null : view.getAdapter();
        // A ListView with headers or footers holds a wrapper, so the adapter inside it is taken
        // instead.
        if (adapter instanceof WrapperListAdapter) {
            adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof ListAdapter ? (ListAdapter) adapter : null;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void refreshItem(int position) {
        // A valid position still redraws the whole list. A position out of range, such as -1, does
        // nothing.
        if (position >= 0 && position < items.size()) {
            notifyDataSetChanged();
        }
    }

    public void addItem(ListItem item) {
        item.setAdapter(this);
        items.add(item);
        refresh();
    }

    public void addItems(ArrayList<ListItem> newItems) {
        // Appends by inserting at the current size.
        insertItems(newItems, items.size());
    }

    public void insertItems(ArrayList<ListItem> newItems, int index) {
        if (newItems != null) {
            for (ListItem item : newItems) {
                item.setAdapter(this);
            }
            // The index must lie between 0 and the list size, or addAll throws. With null newItems
            // nothing is added, but the list still refreshes.
            items.addAll(index, newItems);
        }
        refresh();
    }

    public void setItems(ArrayList<ListItem> newItems) {
        // The old rows get onRecycle before the new rows are added.
        clearItems();
        addItems(newItems);
    }

    public void clearItems() {
        for (ListItem item : items) {
            item.onRecycle();
        }
        items.clear();
        refresh();
    }

    public void removeItem(ListItem item) {
        // onRecycle is called only when the item was actually in the list. The refresh happens
        // either way.
        if (items.remove(item)) {
            item.onRecycle();
        }
        refresh();
    }

    public void removeItemByRecordId(String id) {
        ListItem item = findItemByRecordId(id);
        if (item != null) {
            removeItem(item);
        }
    }

    public ListItem findItemByRecordId(String id) {
        int index = indexOfRecordId(id);
        return index < 0 ? null : items.get(index);
    }

    /**
     * Position of the first row whose data source has this id, or -1.
     */
    public int indexOfRecordId(String id) {
        for (int i = 0; i < items.size(); i++) {
            ItemDataSource source = items.get(i).getDataSource();
            // A null id matches no row, and rows without a data source are skipped.
            if (source != null && id != null && id.equals(source.getItemId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unlike indexOfRecordId, this returns every row with the id, in list order, and an empty list
     * when none match.
     */
    public ArrayList<ListItem> findItems(String id) {
        ArrayList<ListItem> found = new ArrayList<ListItem>();
        for (ListItem item : items) {
            ItemDataSource source = item.getDataSource();
            if (source != null && id != null && id.equals(source.getItemId())) {
                found.add(item);
            }
        }
        return found;
    }

    int indexOf(ListItem item) {
        return items.indexOf(item);
    }

    /**
     * Recycles and empties the rows like clearItems, but does not notify the view.
     */
    public void release() {
        for (ListItem item : items) {
            item.onRecycle();
        }
        items.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it changes when rows are inserted or removed above.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPES;
    }

    /**
     * One view type per item class, so a row is only handed a recycled view of its own kind.
     */
    @Override
    public int getItemViewType(int position) {
        // The first class seen in the run gets type 0 and the sixteenth gets 15. From the
        // seventeenth class on, the index is 16 or more, so those rows get IGNORE_ITEM_VIEW_TYPE
        // and their views are not kept for reuse.
        Class<?> type = items.get(position).getClass();
        synchronized (viewTypes) {
            Integer index = viewTypes.get(type);
            if (index == null) {
                index = viewTypes.size();
                viewTypes.put(type, index);
            }
            return index < VIEW_TYPES ? index : IGNORE_ITEM_VIEW_TYPE;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are always told the list is not scrolling.
        return items.get(position).getView(convertView, false);
    }
}
