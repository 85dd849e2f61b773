/*
 * Adds a hidden text header above the list it holds and watches vertical drags. When a touch
 * starts with the list at its top and moves down, onInterceptTouchEvent takes the gesture from the
 * list, onTouchEvent tracks how far it is pulled, and release past the threshold calls refresh();
 * the header stays until onRefreshComplete().
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmetia.res.R;

/**
 * Holds a list; pulling it down from its top and letting go asks the listener to refresh, with a
 * header that shows while the refresh runs.
 */
public class PullRefreshView extends LinearLayout {
    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener listener;
    private TextView header;
    /**
     * Y of the down event when the content was at its top, else -1, which blocks intercepting.
     */
    private float downY = -1;
    private boolean refreshing;

    public PullRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        header = new TextView(getContext());
        header.setGravity(Gravity.CENTER);
        header.setPadding(0, 20, 0, 20);
        header.setVisibility(GONE);
        // At index 0, so the inflated content stays the last child, the one atTop() inspects.
        addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Shows the header and asks the listener to refresh, as a pull does.
     */
    public void refresh() {
        refreshing = true;
        header.setText(R.string.elmetia_refreshing);
        header.setVisibility(VISIBLE);
        if (listener != null) {
            listener.onRefresh();
        }
    }

    public void onRefreshComplete() {
        refreshing = false;
        header.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Only a touch that starts at the top can become a pull.
            downY = atTop() ? event.getY() : -1;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Intercepts once the finger has moved more than 10 pixels down, and never during a
            // refresh; smaller or upward moves stay with the list.
            return downY >= 0 && event.getY() - downY > 10 && !refreshing;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A gesture that started away from the top counts as not pulled.
        float pulled = downY < 0 ? 0 : event.getY() - downY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                header.setText(pulled > pullDistance() ? R.string.elmetia_release_to_refresh : R.string.elmetia_pull_to_refresh);
                header.setVisibility(pulled > 0 ? VISIBLE : GONE);
                return true;
            case MotionEvent.ACTION_UP:
                if (pulled > pullDistance()) {
                    refresh();
                } else {
                    header.setVisibility(GONE);
                }
                downY = -1;
                return true;
            case MotionEvent.ACTION_CANCEL:
                header.setVisibility(GONE);
                downY = -1;
                return true;
        }
        return true;
    }

    private float pullDistance() {
        // 60 dp in pixels: at density 2 a pull must pass 120 pixels to trigger.
        return 60 * getResources().getDisplayMetrics().density;
    }

    private boolean atTop() {
        View content = getChildAt(getChildCount() - 1);
        if (content instanceof AbsListView) {
            AbsListView list = (AbsListView) content;
            // An empty list counts as at its top; otherwise the first item must be showing with
            // its top not above the list's top padding.
            return list.getChildCount() == 0
                    || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
        }
        return content == null || content.getScrollY() == 0;
    }
}
