/*
 * Renders one outgoing chat message as a list row and shows its send state. bindData picks a
 * layout from message.type (text, image, user-data notice or fallback) and, for text and image
 * rows, uses message.status to show a progress indicator, the image overlay container or a resend
 * button. The resend button reports action 7, long presses action 3 and image taps action 2, each
 * passing the message. onEvent copies updated message values in, toggles the time stamp, and on
 * event 6 rebinds a given row view directly.
 */
package com.elmetia.chat.item;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kryptanium.util.SysUtils;
import com.elmetia.chat.KTChatHelper;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.KTChatModel;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemDataSource;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ActionListener;
import com.elmetia.avatar.AvatarCache;
import com.elmetia.imagecache.ImageCache;
import com.elmetia.model.MessageDataSource;
import com.elmetia.res.R;
import com.elmetia.tools.ImageLoader;
import com.elmetia.tools.Tools;
import com.elmetia.tools.ToastUtil;
import com.elmetia.widget.ItemTouchListener;

/**
 * 已发送的聊天记录Model
 */
@SuppressLint("NewApi")
public class SentChatItem extends ListItem {
	/**
	 * Message shown by this row; events 0 and 1 overwrite its fields in place through copyValues,
	 * and onRecycle clears it.
	 */
	KTChatMessage message;
	MessageDataSource messageSource;
	ImageLoader imageLoader;
	int defaultSpacing = 10;
	private boolean displayTime;

	/**
	 * 
	 * 
	 * @param listener
	 *            动作监听器
	 * @param message
	 *            消息体
	 * @param needDisplayTime
	 *            是否需要显示时间, false为不显示
	 */
	public SentChatItem(ActionListener listener, final KTChatMessage message, boolean needDisplayTime) {
		setActionListener(listener);
		displayTime = needDisplayTime;
		this.message = message;
		// Sent rows are identified by the message's recordId, where received rows use messageId.
		messageSource = new MessageDataSource(message) {

			@Override
			public String getItemId() {
				return message.recordId;
			}
		};
		this.imageLoader = new ImageLoader(this, ImageCache.getThumbnailCache());
	}

	/**
	 * @Note 获取视图
	 */
	@Override
	public View getView(View convertView, boolean isScrolling) {
		SentItemHolder holder;
		// Only views whose tag is a SentItemHolder are reused; a null tag or any other holder gets
		// a fresh layout.
		if (convertView == null || convertView.getTag() == null
				|| (convertView.getTag() instanceof SentItemHolder == false)) {
			convertView = LayoutInflater.from(AppContext.getContext()).inflate(R.layout.kt_chat_item_sent, null);
			holder = createHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (SentItemHolder) convertView.getTag();
		}
		bindData(holder, isScrolling);
		setListeners(holder);
		return convertView;
	}

	private SentItemHolder createHolder(View convertView) {
		SentItemHolder holder = new SentItemHolder();
		holder.timeText = (TextView) convertView.findViewById(R.id.kt_sent_time);
		holder.contentText = (TextView) convertView.findViewById(R.id.kt_sent_text);
		holder.avatarView = (ImageView) convertView.findViewById(R.id.kt_sent_avatar);
		holder.imageView = (ImageView) convertView.findViewById(R.id.kt_sent_image);
		holder.resendButton = (ImageView) convertView.findViewById(R.id.kt_sent_resend);
		holder.imageContainer = (LinearLayout) convertView.findViewById(R.id.kt_sent_image_container);
		holder.sendingProgress = (ProgressBar) convertView.findViewById(R.id.kt_sent_progress);
		holder.imageLayout = (RelativeLayout) convertView.findViewById(R.id.kt_sent_image_layout);
		holder.textContainer = (LinearLayout) convertView.findViewById(R.id.kt_sent_text_container);
		holder.imageCover = (ImageView) convertView.findViewById(R.id.kt_sent_image_cover);
		holder.noticeText = (TextView) convertView.findViewById(R.id.kt_sent_notice);
		return holder;
	}

	/**
	 * Listeners are reattached on every getView, and each reads this item's message field when it
	 * fires.
	 */
	private void setListeners(final SentItemHolder holder) {
		// 重发
		holder.resendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				performAction(7, message);
			}
		});
		holder.textContainer.setOnLongClickListener(longClickListener);
		holder.textContainer.setOnTouchListener(new ItemTouchListener());
		// Touches on the text are passed on with textContainer as the view, so the text and its
		// container react as one target.
		holder.contentText.setOnTouchListener(new ItemTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return super.onTouch(holder.textContainer, event);
			}
		});
		holder.contentText.setOnLongClickListener(longClickListener);
		holder.imageView.setOnLongClickListener(longClickListener);
		holder.imageLayout.setOnLongClickListener(longClickListener);
	}

	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			performAction(3, message);
			// Returning false leaves the long press unconsumed by this handler.
			return false;
		}
	};

	private void bindData(SentItemHolder holder, boolean isScrolling) {
		// User-data rows (type 4) are shown as notices, so they hide both the avatar and the time
		// stamp.
		if (message.type != 4) {
			String avatar = null;
			if (TextUtils.isEmpty(message.sender.avatar()) == false) {
				avatar = ImageLoader.getResizedUrl(message.sender.avatar(), 60, 60);
			}
			holder.avatarView.setVisibility(View.VISIBLE);
			holder.avatarView.setImageBitmap(AvatarCache.getCircleAvatar(AppContext.getContext(), avatar, true));
			if (displayTime && message.time > 0) {
				holder.timeText.setVisibility(View.VISIBLE);
				holder.timeText.setText(Tools.formatTime(AppContext.getContext(), message.time));
			} else {
				holder.timeText.setVisibility(View.GONE);
			}
		} else {
			holder.avatarView.setVisibility(View.GONE);
			holder.timeText.setVisibility(View.GONE);
		}
		// 文本消息
		if (message.type == 3) {
			holder.noticeText.setVisibility(View.GONE);
			holder.textContainer.setVisibility(View.VISIBLE);
			holder.contentText.setVisibility(View.VISIBLE);
			holder.contentText.setText(message.text);
			holder.imageLayout.setVisibility(View.GONE);
			holder.imageContainer.setVisibility(View.GONE);
			// Status 3 shows progress, 4 hides both indicators and 5 shows the resend button; any
			// other status leaves them as the recycled row had them.
			switch (message.status) {
			// 发送中
			case 3:
				if (holder.sendingProgress.getVisibility() != View.VISIBLE) {
					holder.sendingProgress.setVisibility(View.VISIBLE);
				}
				holder.resendButton.setVisibility(View.GONE);
				break;
			// 发送成功
			case 4:
				holder.sendingProgress.setVisibility(View.GONE);
				holder.resendButton.setVisibility(View.GONE);
				break;
			// 发送失败
			case 5:
				holder.sendingProgress.setVisibility(View.GONE);
				holder.resendButton.setVisibility(View.VISIBLE);
				break;
			}
		// 图片消息
		} else if (message.type == 2) {
			holder.noticeText.setVisibility(View.GONE);
			// Sizing runs before loading so the image view, its overlay container and the cover
			// share the final bounds.
			adjustImageSize(holder);
			holder.imageLayout.setVisibility(View.VISIBLE);
			holder.textContainer.setVisibility(View.GONE);
			holder.sendingProgress.setVisibility(View.GONE);
			// The last argument is false while the list is scrolling.
			imageLoader.load(message.media.path, 240, 240, holder.imageView, !isScrolling);
			holder.imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					performAction(2, message);
				}
			});
			// For images, imageContainer is visible only while status is 3; the resend button
			// follows the same rule as for text.
			switch (message.status) {
			case 3:
				holder.imageContainer.setVisibility(View.VISIBLE);
				holder.resendButton.setVisibility(View.GONE);
				break;
			case 4:
				holder.imageContainer.setVisibility(View.GONE);
				holder.resendButton.setVisibility(View.GONE);
				break;
			case 5:
				holder.imageContainer.setVisibility(View.GONE);
				holder.resendButton.setVisibility(View.VISIBLE);
				break;
			}
		// 用户数据消息
		} else if (message.type == 4) {
			// Data that this row cannot show gets the fallback text as its notice.
			holder.noticeText.setVisibility(View.VISIBLE);
			holder.noticeText.setText(AppContext.getContext().getString(R.string.kt_chat_unsupported_message));
			holder.resendButton.setVisibility(View.GONE);
			holder.sendingProgress.setVisibility(View.GONE);
			holder.textContainer.setVisibility(View.GONE);
			holder.imageLayout.setVisibility(View.GONE);
			// parseChatUserData may return other types; anything but a matching
			// NewFriendshipNotification keeps the fallback notice.
			Object obj = KTChatHelper.parseChatUserData(message);
			if (obj instanceof KTChatModel.NewFriendshipNotification) {
				KTChatModel.NewFriendshipNotification model = (KTChatModel.NewFriendshipNotification) obj;
				// The sent notice is shown only when the sender is the friendship's receiver.
				if (message.sender.getId().equals(model.receiverId)) {
					String s = AppContext.getContext().getString(R.string.kt_chat_friendship_sent_notice);
					// The resource text goes through ToastUtil.toFormatString before String.format
					// inserts the receiver's display name as its single argument.
					s = ToastUtil.toFormatString(s);
					s = String.format(s, message.receiver.displayName());
					holder.noticeText.setVisibility(View.VISIBLE);
					holder.noticeText.setText(s);
					holder.imageContainer.setVisibility(View.GONE);
					holder.resendButton.setVisibility(View.GONE);
					holder.sendingProgress.setVisibility(View.GONE);
					holder.textContainer.setVisibility(View.GONE);
					holder.imageLayout.setVisibility(View.GONE);
				}
			}
		} else {
			// Other types show a fixed unsupported-message text in the text bubble alone.
			holder.noticeText.setVisibility(View.GONE);
			holder.textContainer.setVisibility(View.VISIBLE);
			holder.contentText.setVisibility(View.VISIBLE);
			holder.contentText.setText(AppContext.getContext().getString(R.string.kt_chat_unsupported_message));
			holder.imageLayout.setVisibility(View.GONE);
			holder.sendingProgress.setVisibility(View.GONE);
			holder.resendButton.setVisibility(View.GONE);
		}
	}

	// 按图片宽高比调整图片视图尺寸, 最大160dp
	private void adjustImageSize(SentItemHolder holder) {
		// Same sizing rules as received rows, but the result also goes on imageContainer. With
		// inJustDecodeBounds set only the file's bounds are read.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(message.media.path, opts);
		int viewHeight = opts.outHeight;
		int viewWidth = opts.outWidth;
		int size = SysUtils.dip2px(AppContext.getContext(), 160);
		// The cast requires the image view's parent to be a FrameLayout.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.imageView.getLayoutParams();
		// Example with size at 320: a 1000x250 image gives ratio 4.0 and a 320x80 view, and a
		// 200x100 image also takes this branch and becomes 320x160.
		if (viewWidth > viewHeight) {
			if (viewWidth > 160) {
				float ratio = (float) viewWidth / viewHeight;
				float newHeight = size / ratio;
				params.width = size;
				params.height = (int) newHeight;
				holder.imageView.setLayoutParams(params);
				holder.imageContainer.setLayoutParams(params);
				holder.imageCover.setLayoutParams(params);
				return;
			}
		} else if (viewWidth < viewHeight) {
			if (viewHeight > 160) {
				float ratio = (float) viewHeight / viewWidth;
				float newWidth = size / ratio;
				params.width = (int) newWidth;
				params.height = size;
				holder.imageView.setLayoutParams(params);
				holder.imageContainer.setLayoutParams(params);
				holder.imageCover.setLayoutParams(params);
				return;
			}
		}
		// Reached by squares and by images whose long side is at most 160: 400x400 becomes size by
		// size, while 120x90 passes 120 and 90 through dip2px.
		if (viewWidth > 160) {
			params.width = size;
			params.height = size;
		} else {
			params.width = SysUtils.dip2px(AppContext.getContext(), viewWidth);
			params.height = SysUtils.dip2px(AppContext.getContext(), viewHeight);
		}
		holder.imageView.setLayoutParams(params);
		holder.imageContainer.setLayoutParams(params);
		holder.imageCover.setLayoutParams(params);
	}

	@Override
	public ItemDataSource getDataSource() {
		return this.messageSource;
	}

	@Override
	public void onRecycle() {
		message = null;
		super.onRecycle();
	}

	@Override
	public void onEvent(int what, int arg, Object obj) {
		// The base class sees every event first.
		super.onEvent(what, arg, obj);
		switch (what) {
		// Events 0 and 1 overwrite the message's fields from obj, which must be a KTChatMessage;
		// neither redraws the row here.
		case 0:
			message.copyValues((KTChatMessage) obj);
			break;
		case 1:
			message.copyValues((KTChatMessage) obj);
			// For event 1, arg 805 also shows the send-rejected toast.
			if (arg == 805) {
				ToastUtil.show(R.string.kt_chat_send_rejected);
			}
			break;
		// 显示时间
		case 4:
			// Changing displayTime only takes effect at the next bind; the row is not redrawn
			// here.
			displayTime = true;
			break;
		// 隐藏时间
		case 5:
			displayTime = false;
			break;
		// 刷新视图内容
		case 6:
			// obj should be the row's view; its tag is cast to SentItemHolder and bound with
			// isScrolling false, so the image load gets true as its last argument.
			View view = (View) obj;
			if (view != null) {
				SentItemHolder holder = (SentItemHolder) view.getTag();
				if (holder != null) {
					bindData(holder, false);
				}
			}
			break;
		}

	}

	/**
	 * Cached child views of one inflated sent row, stored as its tag.
	 */
	static class SentItemHolder {
		private TextView contentText;
		private ImageView avatarView, imageView, resendButton, imageCover;
		private TextView timeText, noticeText;
		private LinearLayout imageContainer, textContainer;
		private ProgressBar sendingProgress;
		private RelativeLayout imageLayout;
	}
}
