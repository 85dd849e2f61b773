package com.elmetia.paging;

import android.widget.AbsListView;
import android.widget.AdapterView;

import com.elmetia.model.Pagination;

/**
 * Pages a list: it counts the pages and items loaded, asks for the next page when the list is
 * scrolled to its end, and tells whether all pages are in.
 */
public class Paginator implements AbsListView.OnScrollListener {
    public interface Listener {
        void onLoadMore();

        /**
         * @param allLoaded true when the last page is in; false while more may come, or a page failed
         */
        void onDataStateChanged(boolean allLoaded);
    }

    /**
     * The pages and items loaded so far.
     */
    public static class PageInfo {
        private int page;
        private long count;

        public void reset() {
            page = 0;
            count = 0;
        }

        public int getPage() {
            return page;
        }

        public long getCount() {
            return count;
        }
    }

    private AdapterView adapterView;
    private Listener listener;
    private PageInfo pageInfo = new PageInfo();
    /**
     * Starts true so the first loadMore runs. setLoadFinished(true) must follow each load, or no
     * later page is asked for.
     */
    private boolean loadFinished = true;
    private boolean loadSucceeded = true;
    private boolean allLoaded;

    public Paginator(AdapterView adapterView, Listener listener) {
        this.adapterView = adapterView;
        this.listener = listener;
        if (adapterView instanceof AbsListView) {
            ((AbsListView) adapterView).setOnScrollListener(this);
        }
    }

    public PageInfo getState() {
        return pageInfo;
    }

    public PageInfo getPageInfo() {
        return pageInfo;
    }

    public void setPageInfo(PageInfo pageInfo) {
        this.pageInfo = pageInfo;
    }

    public void setLoadFinished(boolean loadFinished) {
        this.loadFinished = loadFinished;
    }

    public void setLoadSucceeded(boolean loadSucceeded) {
        this.loadSucceeded = loadSucceeded;
    }

    /**
     * Takes a loaded page; one shorter than the page size is the last.
     */
    public void onDataLoaded(Pagination data, int pageSize) {
        if (data != null && loadSucceeded) {
            int loaded = data.getItems().size();
            // page and count grow only on success; a failed page leaves them, so the next request
            // asks for the same offset.
            pageInfo.page++;
            pageInfo.count += loaded;
            // Example: with pageSize 20, a page of 20 keeps paging and a page of 19 ends it. A
            // list of exactly 40 needs a third, empty page to end.
            allLoaded = loaded < pageSize;
        } else {
            // After a failure onScroll stops loading, because it waits for loadSucceeded; only a
            // direct loadMore tries again.
            loadSucceeded = false;
            allLoaded = false;
        }
        if (listener != null) {
            listener.onDataStateChanged(allLoaded);
        }
    }

    /**
     * Asks for the next page, unless one is loading or all are in.
     */
    public void loadMore() {
        if (loadFinished && !allLoaded && listener != null) {
            loadFinished = false;
            // A new try clears the earlier failure.
            loadSucceeded = true;
            listener.onLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
        // The first page must come from the screen, since page must be above 0; an empty list
        // never asks here.
        if (totalCount > 0 && firstVisible + visibleCount >= totalCount && loadSucceeded && pageInfo.page > 0) {
            loadMore();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public void release() {
        // Unhooks the scroll listener so the list stops calling here after release.
        if (adapterView instanceof AbsListView) {
            ((AbsListView) adapterView).setOnScrollListener(null);
        }
        adapterView = null;
        listener = null;
    }
}
