/*
 * Shows one address-book entry as a list row with a name, a detail line and one action button
 * whose label, background and text colour follow the entry's state. getView inflates or reuses the
 * row, caches its child views in a holder, binds the model and reattaches the click handler on
 * each call. The click handler and bindData branch on the same two fields, status and isFriend, so
 * the button's look matches the action it sends. An event with code 2 swaps in a new model and
 * asks the adapter to redraw this row.
 */
package com.elmetia.chat.item;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elmetia.core.AppContext;
import com.elmetia.core.ItemDataSource;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.model.AddressBookResult;
import com.elmetia.res.R;

/**
 * 通讯录请求列表项目
 * 
 */
@SuppressLint("NewApi")
public class ContactRequestItem extends ListItem {

	/**
	 * Entry shown by this row; replaced by event 2 and set to null by onRecycle.
	 */
	public AddressBookResult model;

	public ContactRequestItem(ActionListener listener, AddressBookResult model, boolean defaultChecked) {
		setActionListener(listener);
		this.model = model;
	}

	@Override
	public ItemDataSource getDataSource() {
		return this.model;
	}

	@Override
	public View getView(View view, boolean isScrolling) {
		RequestItemHolder holder;
		// A null view means nothing can be reused; a reused view's tag is cast to
		// RequestItemHolder with no type check, so only rows built by this class should come back
		// here.
		if (view == null) {
			view = LayoutInflater.from(AppContext.getContext()).inflate(R.layout.kt_contact_request_item, null);
			holder = createHolder(view);
			view.setTag(holder);
		} else {
			holder = (RequestItemHolder) view.getTag();
		}
		bindData(holder, isScrolling);
		setListeners(holder);
		return view;
	}

	private void setListeners(final RequestItemHolder holder) {
		holder.actionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Status 0 sends action 0; otherwise a non-friend sends action 1 and a friend
				// sends nothing, matching the disabled look set in bindData.
				if (model.status == 0) {
					performAction(0, model);
				} else if (!model.isFriend) {
					performAction(1, model);
				}
			}
		});
	}

	private RequestItemHolder createHolder(View view) {
		RequestItemHolder holder = new RequestItemHolder();
		holder.nameText = (TextView) view.findViewById(R.id.kt_contact_name);
		holder.detailText = (TextView) view.findViewById(R.id.kt_contact_detail);
		holder.actionText = (TextView) view.findViewById(R.id.kt_contact_action_text);
		holder.actionButton = view.findViewById(R.id.kt_contact_action_button);
		holder.itemView = view;
		return holder;
	}

	private void bindData(RequestItemHolder viewHolder, boolean isScrolling) {
		// The model is null after onRecycle; the row then keeps whatever text it held.
		if (this.model != null && viewHolder != null) {
			viewHolder.nameText.setText(model.nickname);
			viewHolder.detailText.setText(model.contactName);
			if (model.status == 0) {
				viewHolder.actionText.setText(AppContext.getContext().getString(R.string.kt_contact_invite));
				viewHolder.actionText.setBackgroundDrawable(AppContext.getContext().getResources().getDrawable(R.drawable.kt_button_highlighted));
				viewHolder.actionText.setTextColor(AppContext.getContext().getResources().getColor(R.color.kt_text_highlighted));
			} else if (model.isFriend) {
				viewHolder.actionText.setText(AppContext.getContext().getString(R.string.kt_contact_added));
				viewHolder.actionText.setBackgroundDrawable(AppContext.getContext().getResources().getDrawable(R.drawable.kt_button_disabled));
				viewHolder.actionText.setTextColor(AppContext.getContext().getResources().getColor(R.color.kt_text_normal));
			} else {
				viewHolder.actionText.setText(AppContext.getContext().getString(R.string.kt_contact_add));
				viewHolder.actionText.setBackgroundDrawable(AppContext.getContext().getResources().getDrawable(R.drawable.kt_button_normal));
				viewHolder.actionText.setTextColor(AppContext.getContext().getResources().getColor(R.color.kt_text_normal));
			}
		}
	}

	@Override
	public void onEvent(int what, int arg, Object obj) {
		switch (what) {
		// 更新数据并刷新
		case 2:
			// obj must be an AddressBookResult or the cast fails.
			this.model = (AddressBookResult) obj;
			refreshRow();
			break;
		}
	}

	private void refreshRow() {
		// Without an adapter the new model is kept, but the row is not redrawn until the next
		// getView.
		if (getAdapter() != null) {
			getAdapter().refreshItem(getPosition());
		}
	}

	@Override
	public void onRecycle() {
		model = null;
		super.onRecycle();
	}

	/**
	 * Holds the looked-up child views as the row's tag, so findViewById runs once per inflated row
	 * rather than on every bind.
	 */
	static class RequestItemHolder {
		private TextView nameText, detailText, actionText;
		private View itemView;
		View actionButton;
	}

}
