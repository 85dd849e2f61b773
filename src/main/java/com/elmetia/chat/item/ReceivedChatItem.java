/*
 * Renders one incoming chat message as a list row: avatar, optional time stamp, and a body that is
 * a text bubble, a thumbnail image or a fixed notice depending on message.type. getView reuses a
 * row only when it carries this class's holder, then bindData fills it and setListeners wires the
 * long-press and touch handlers on each call. Long presses report action 101 and image taps action
 * 100 through the shared ActionListener, both passing the message. For image rows the view is
 * sized from the file's bounds before the ImageLoader, built against the thumbnail cache, loads
 * the picture.
 */
package com.elmetia.chat.item;

import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.elmetia.widget.ItemTouchListener;

/**
 * 接收的聊天记录MODEL
 */
public class ReceivedChatItem extends ListItem {

	/**
	 * Message shown by the row; read by bindData and the listeners and set to null by onRecycle.
	 */
	KTChatMessage message;
	private MessageDataSource messageSource;
	private ImageLoader imageLoader;
	private boolean displayTime;

	/**
	 * 构造函数
	 * 
	 * @param listener
	 *            动作监听器
	 * @param message
	 *            消息内容
	 * @param needDisplayTime
	 *            是否要显示时间 ,false为不显示
	 */
	public ReceivedChatItem(ActionListener listener, final KTChatMessage message, boolean needDisplayTime) {
		setActionListener(listener);
		displayTime = needDisplayTime;
		this.message = message;
		// The data source identifies this row by the message's messageId.
		messageSource = new MessageDataSource(message) {
			@Override
			public String getItemId() {
				return message.messageId;

			}
		};
		this.imageLoader = new ImageLoader(this, ImageCache.getThumbnailCache());
	}

	@Override
	public View getView(View convertView, boolean isScrolling) {
		ReceivedItemHolder holder;
		// A recycled view may carry another row type's holder or none; it is reused only when its
		// tag's class is exactly ReceivedItemHolder, otherwise a fresh layout is inflated.
		if (convertView == null || (convertView.getTag() == null || ReceivedItemHolder.class.equals(convertView.getTag().getClass()) == false)) {
			convertView = LayoutInflater.from(AppContext.getContext()).inflate(R.layout.kt_chat_item_received, null);
			holder = createHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ReceivedItemHolder) convertView.getTag();
		}
		bindData(holder, isScrolling);
		setListeners(holder);
		return convertView;
	}

	private ReceivedItemHolder createHolder(View convertView) {
		ReceivedItemHolder holder = new ReceivedItemHolder();
		// The view with id kt_received_text is stored as contentText and holds the message body.
		// Time stamps go to timeText (id kt_received_time).
		holder.contentText = (TextView) convertView.findViewById(R.id.kt_received_text);
		holder.avatarView = (ImageView) convertView.findViewById(R.id.kt_received_avatar);
		holder.imageView = (ImageView) convertView.findViewById(R.id.kt_received_image);
		holder.textContainer = (LinearLayout) convertView.findViewById(R.id.kt_received_text_container);
		holder.textBubble = (LinearLayout) convertView.findViewById(R.id.kt_received_text_bubble);
		holder.imageContainer = (LinearLayout) convertView.findViewById(R.id.kt_received_image_container);
		holder.timeText = (TextView) convertView.findViewById(R.id.kt_received_time);
		holder.imageCover = (ImageView) convertView.findViewById(R.id.kt_received_image_cover);
		return holder;
	}

	private void setListeners(final ReceivedItemHolder holder) {
		holder.imageContainer.setOnLongClickListener(longClickListener);
		holder.textBubble.setOnLongClickListener(longClickListener);
		holder.contentText.setOnLongClickListener(longClickListener);
		holder.imageView.setOnLongClickListener(longClickListener);
		holder.textBubble.setOnTouchListener(new ItemTouchListener());
		// Touches on the text are passed on with the bubble as the view, so the text and its
		// bubble react as one target.
		holder.contentText.setOnTouchListener(new ItemTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return super.onTouch(holder.textBubble, event);
			}
		});
	}

	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			performAction(101, message);
			// Returning false leaves the long press unconsumed by this handler.
			return false;
		}
	};

	private void bindData(ReceivedItemHolder holder, boolean isScrolling) {
		String avatar = null;
		// Only a non-empty avatar is rewritten to a 60x60 resized URL; otherwise null goes to
		// AvatarCache.
		if (!TextUtils.isEmpty(message.sender.avatar())) {
			avatar = ImageLoader.getResizedUrl(message.sender.avatar(), 60, 60);
		}
		holder.avatarView.setImageBitmap(AvatarCache.getCircleAvatar(AppContext.getContext(), avatar, true));
		// A time of 0 or less hides the stamp even when displayTime is true.
		if (displayTime && message.time > 0) {
			holder.timeText.setVisibility(View.VISIBLE);
			holder.timeText.setText(Tools.formatTime(AppContext.getContext(), message.time));
		} else {
			holder.timeText.setVisibility(View.GONE);
		}
		// 文本消息
		if (message.type == 3) {
			// Every branch below hides textContainer and sets the bubble and image visibility
			// itself, because a recycled row still has the state of the message it showed before.
			holder.textBubble.setVisibility(View.VISIBLE);
			holder.contentText.setText(message.text);
			holder.imageContainer.setVisibility(View.GONE);
			holder.textContainer.setVisibility(View.GONE);
		// 图片消息
		} else if (message.type == 2) {
			// Sizing runs before loading so the view already has its final bounds; the last load
			// argument is false while the list is scrolling.
			adjustImageSize(holder);
			holder.textBubble.setVisibility(View.GONE);
			holder.textContainer.setVisibility(View.GONE);
			imageLoader.load(message.media.path, 240, 240, holder.imageView, !isScrolling);
			holder.imageContainer.setVisibility(View.VISIBLE);
			holder.imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Image taps report action 100 with this message.
					performAction(100, message);
				}
			});
		// 用户数据消息
		} else if (message.type == 4) {
			// Data that this row cannot show gets the fallback text, as an unsupported type does.
			holder.textBubble.setVisibility(View.VISIBLE);
			holder.contentText.setText(AppContext.getContext().getString(R.string.kt_chat_unsupported_message));
			holder.imageContainer.setVisibility(View.GONE);
			holder.textContainer.setVisibility(View.GONE);
			// parseChatUserData may return other types; only a NewFriendshipNotification whose
			// senderId equals this message's receiver id switches the text to the
			// received-friendship notice.
			Object obj = KTChatHelper.parseChatUserData(message);
			if (obj instanceof KTChatModel.NewFriendshipNotification) {
				KTChatModel.NewFriendshipNotification model = (KTChatModel.NewFriendshipNotification) obj;
				if (message.receiver.getId().equals(model.senderId)) {
					holder.textBubble.setVisibility(View.VISIBLE);
					holder.contentText.setText(AppContext.getContext().getString(R.string.kt_chat_friendship_received_notice));
					holder.imageContainer.setVisibility(View.GONE);
					holder.textContainer.setVisibility(View.GONE);
				}
			}
		} else {
			// Unsupported types write the fallback text into the body view, in the text bubble.
			holder.contentText.setVisibility(View.VISIBLE);
			holder.textBubble.setVisibility(View.VISIBLE);
			holder.contentText.setText(AppContext.getContext().getString(R.string.kt_chat_unsupported_message));
			holder.imageContainer.setVisibility(View.GONE);
			holder.textContainer.setVisibility(View.GONE);
		}
	}

	// 按图片宽高比调整图片视图尺寸, 最大160dp
	private void adjustImageSize(ReceivedItemHolder holder) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight from the file
		// and builds no bitmap.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(message.media.path, opts);
		int viewHeight = opts.outHeight;
		int viewWidth = opts.outWidth;
		int size = SysUtils.dip2px(AppContext.getContext(), 160);
		// The cast requires the image view's parent to be a FrameLayout.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.imageView.getLayoutParams();
		// Example with size at 320: an 800x400 image gives ratio 2.0 and a 320x160 view, and a
		// 300x600 image gives 160x320. The long side is compared with 160 raw pixels, not with
		// size.
		if (viewWidth > viewHeight) {
			if (viewWidth > 160) {
				float ratio = (float) viewWidth / viewHeight;
				float newHeight = size / ratio;
				params.width = size;
				params.height = (int) newHeight;
				holder.imageView.setLayoutParams(params);
				// The same params object is set on the cover so it matches the image's bounds.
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
				holder.imageCover.setLayoutParams(params);
				return;
			}
		}
		// Reached by square images and by those whose long side is 160 or less: 500x500 becomes
		// size by size, while 100x80 passes 100 and 80 through dip2px.
		if (viewWidth > 160) {
			params.width = size;
			params.height = size;
		} else {
			params.width = SysUtils.dip2px(AppContext.getContext(), viewWidth);
			params.height = SysUtils.dip2px(AppContext.getContext(), viewHeight);
		}
		holder.imageView.setLayoutParams(params);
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
	public void onEvent(int event, int arg, Object obj) {
		// No event is handled here beyond what the base class does.
		super.onEvent(event, arg, obj);
	}

	/**
	 * Cached child views of one inflated received row, stored as its tag.
	 */
	static class ReceivedItemHolder {
		private ImageView avatarView, imageView, imageCover;
		private LinearLayout textContainer, textBubble, imageContainer;
		private TextView contentText, timeText;
	}

}
