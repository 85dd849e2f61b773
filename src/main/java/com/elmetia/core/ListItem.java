package com.elmetia.core;

import android.view.View;

import com.elmetia.core.ui.ActionListener;

/**
 * One row of a ListAdapter: it builds its own view and reports its actions to an ActionListener.
 */
public abstract class ListItem {
    private ListAdapter adapter;
    private ActionListener actionListener;

    public abstract View getView(View convertView, boolean isScrolling);

    public ItemDataSource getDataSource() {
        return null;
    }

    /**
     * The model behind the row; the data source unless an item says otherwise.
     */
    public Object getData() {
        return getDataSource();
    }

    public void onEvent(int what, int arg, Object obj) {
    }

    /**
     * Hands an event to the row, as onEvent.
     */
    public void update(int what, int arg, Object obj) {
        onEvent(what, arg, obj);
    }

    /**
     * Afterwards the row raises no actions, getAdapter returns null and getPosition gives -1.
     */
    public void onRecycle() {
        adapter = null;
        actionListener = null;
    }

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
    }

    protected ListAdapter getAdapter() {
        return adapter;
    }

    protected int getPosition() {
        return adapter == null ? -1 : adapter.indexOf(this);
    }

    protected void setActionListener(ActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Does nothing without a listener, as after onRecycle.
     */
    protected void performAction(int action, Object extras) {
        if (actionListener != null) {
            actionListener.onAction(this, action, extras);
        }
    }
}
