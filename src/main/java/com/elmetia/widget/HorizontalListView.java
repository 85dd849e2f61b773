/*
 * Lays the adapter's views out left to right at their natural widths and scrolls them by dragging.
 * rebuild() makes every child afresh whenever the adapter is set or reports a change, onMeasure
 * and onLayout place them and compute how far the row can scroll, and the gesture detector turns
 * drags into clamped scrolling and taps into item clicks.
 */
package com.elmetia.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.elmetia.core.ListAdapter;

/**
 * The adapter's views side by side in a row that the finger scrolls; a tap on one tells the
 * item-click listener. It builds every view at once: its rows are short.
 */
public class HorizontalListView extends AdapterView<android.widget.ListAdapter> {
    private android.widget.ListAdapter adapter;
    /**
     * A position waiting for the next layout, or -1; onLayout applies it once and clears it.
     */
    private int selection = -1;
    /**
     * How far the row scrolls: total child width minus this view's width, never below 0; set in
     * each layout.
     */
    private int maxScroll;
    private final GestureDetector detector;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claims the down event; without it onTouchEvent would return false and the view
                // would get none of the gesture's later events.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dx is the last finger x minus the new one, so dragging left scrolls right; the
                // result is kept within 0 to maxScroll.
                scrollTo(Math.max(0, Math.min(maxScroll, getScrollX() + (int) dx)), 0);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Moves the tap into the children's coordinates: they sit at fixed lefts and the
                // scroll offsets them.
                float x = e.getX() + getScrollX();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    // Children touch end to end, so at most one matches; a tap past the last child
                    // clicks nothing.
                    if (x >= child.getLeft() && x < child.getRight()) {
                        performItemClick(child, i, adapter.getItemId(i));
                    }
                }
                return true;
            }
        });
    }

    public void setListAdapter(ListAdapter listAdapter) {
        setAdapter(listAdapter);
    }

    @Override
    public android.widget.ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(android.widget.ListAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        rebuild();
    }

    private void rebuild() {
        // Drops every old view and asks the adapter for new ones with no convertView, so nothing
        // is recycled.
        removeAllViewsInLayout();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View child = adapter.getView(i, null, this);
            addViewInLayout(child, -1, child.getLayoutParams() != null ? child.getLayoutParams() : generateDefaultLayoutParams(), true);
        }
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Scrolls the view at the position to the start of the row, at the next layout.
     */
    @Override
    public void setSelection(int position) {
        selection = position;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Unspecified width lets each child take its natural width; the row's height is the
            // tallest child's.
            measureChild(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int x = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        // Example: children of 100, 120 and 90 pixels in a 200-pixel view give x = 310 and
        // maxScroll = 110; a selection at the third child (left 220) scrolls to 110.
        maxScroll = Math.max(0, x - getWidth());
        if (selection >= 0 && selection < getChildCount()) {
            scrollTo(Math.min(maxScroll, getChildAt(selection).getLeft()), 0);
        }
        selection = -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
