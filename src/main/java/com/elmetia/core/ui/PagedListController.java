/*
 * Base for list screens that load one page at a time, with a Paginator driving the requests and a
 * footer showing load progress. bindAdapter must run first: it creates the Paginator, whose
 * load-more callback reaches loadData through resolveManager, and whose data-state callback
 * toggles isLoadingMore using the subclass checks. A subclass fetches in loadData and reports each
 * result through onPageLoaded, which updates the Paginator and the footer. onDestroy releases the
 * Paginator and the footer, after which the null checks make most methods do nothing.
 */
package com.elmetia.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elmetia.controller.BaseController;
import com.elmetia.model.Pagination;
import com.elmetia.paging.Paginator;
import com.elmetia.res.R;

import java.util.HashMap;

public abstract class PagedListController extends BaseController {
	protected Paginator paginator;
	private View footerView;
	protected boolean isLoadingMore;

	public PagedListController(Context context, Intent extras) {
		super(context, extras);
	}

	public PagedListController(Context context, Intent extras, HashMap<String, Object> data) {
		super(context, extras, data);
	}

	/**
	 * Pages count from zero, so 0 and any negative page are both treated as the first.
	 */
	protected boolean isFirstPage(int page) {
		return page <= 0;
	}

    protected void bindAdapter(AdapterView adapter) {
        paginator = new Paginator(adapter,new Paginator.Listener() {
            @Override
            public void onLoadMore() {
                resolveManager();
            }

            @Override
            public void onDataStateChanged(boolean b) {
                // When b is false, a load may start only if none is running and the subclass
                // allows a next page; when b is true, a running load ends only if
                // clearTitlebarListeners returns true.
                if (b == false) {
                    if (isLoadingMore == false) {
                        if (canLoadNextPage()) {
                            isLoadingMore = true;
                        }
                    }
                } else {
                    if (isLoadingMore) {
                        if(clearTitlebarListeners()) {
                            isLoadingMore = false;
                        }
                    }
                }
            }
        });
    }

	/**
	 * Resets the page state and reloads, skipping the onLoadStart hook that resolveManager calls.
	 */
	protected void dispatchPendingNotifications() {
		if (paginator != null) {
			paginator.getState().reset();
		}
		loadData();
	}

	protected void resolveManager() {
        onLoadStart();
		loadData();
	}

    protected void onLoadStart(){}

	protected int getCurrentPage() {
		// Without a paginator this reports page 0, which isFirstPage counts as the first page.
		return paginator != null ? paginator.getState().getPage() : 0;
	}

	protected long getDataCount() {
		return paginator != null ? paginator.getState().getCount() : 0;
	}

	protected void resetPagination() {
		if (paginator != null) {
			paginator.getState().reset();
		}
	}

	protected void onPageLoaded(Pagination data, boolean failed, int pageSize) {
		if (paginator != null) {
			paginator.setLoadFinished(true);
		}
		if (failed) {
			showLoadFailedFooter();
		} else {
			// A successful first page puts the footer back to its loading look, which also
			// replaces any earlier failure message.
			if (isFirstPage(getCurrentPage())) {
				showLoadingFooter();
			}
			if (paginator != null) {
				// This is reached only when failed is false, so it always passes true.
				paginator.setLoadSucceeded(failed ? false : true);
			}
		}
		if (paginator!=null) {
            // The paginator is given the data on failure too, with the same page size.
            paginator.onDataLoaded(data, pageSize);
        }
	}

	protected abstract void loadData();

	protected abstract boolean canLoadNextPage();
    protected abstract boolean clearTitlebarListeners();

	public void changePageInfo(Paginator.PageInfo info) {
		// bindAdapter must have run first, because paginator is used here without a null check;
		// getPageInfo below has the same need.
		paginator.setPageInfo(info);
	}

	protected Paginator.PageInfo getPageInfo() {
		return paginator.getPageInfo();
	}

	protected Paginator getPaginator() {
		return paginator;
	}

	@Override
	public void onDestroy(Context context) {
		if (paginator != null) {
			paginator.release();
			paginator = null;
		}
		if (footerView != null) {
			footerView.setOnClickListener(null);
			footerView = null;
		}
		super.onDestroy(context);
	}

	protected View getFooterView() {
		if (footerView == null) {
			// The field is set before showLoadingFooter runs below. That method calls back into
			// getFooterView and would otherwise create the footer a second time.
			footerView = createFooterView();
			footerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (paginator != null) {
						showLoadingFooter();
						paginator.loadMore();
					}
				}
			});
			showLoadingFooter();
		}
		return footerView;
	}

	protected View createFooterView() {
		// The context must be an Activity; the footer is inflated without a parent.
		Activity activity = (Activity) getContext();
		return activity.getLayoutInflater().inflate(R.layout.kryptanium_list_footer, null);
	}

	protected void showLoadingFooter() {
		Context ctx = getContext();
		View footerView = getFooterView();
		View progressBar = footerView.findViewById(R.id.kryptanium_list_footer_progressbar);
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		TextView footerTextView = (TextView) footerView.findViewById(R.id.kryptanium_list_footer_msg);
		String msg = ctx.getString(R.string.elmetia_load_data_loading);
		if (footerTextView != null) {
			footerTextView.setText(msg);
		}
	}

	protected void showLoadFailedFooter() {
		Context ctx = getContext();
		View footerView = getFooterView();
		View progressBar = footerView.findViewById(R.id.kryptanium_list_footer_progressbar);
		if (progressBar != null) {
			// INVISIBLE rather than GONE keeps the space the spinner takes in the footer.
			progressBar.setVisibility(View.INVISIBLE);
		}
		TextView footerTextView = (TextView) footerView.findViewById(R.id.kryptanium_list_footer_msg);
		String msg = ctx.getString(R.string.elmetia_load_data_failed);
		if (footerTextView != null) {
			footerTextView.setText(msg);
		}
	}

	@Override
	public void onRefresh() {
		if (paginator != null) {
			paginator.setLoadFinished(false);
		}
	}
}
