/*
 * Runs the page for writing a reply to a topic, with validated text, a remaining-length counter
 * and at most one picked image. Tapping the add-image view hides the keyboard and, 200 ms later,
 * message 0 opens the picker if no image is stored yet. A picked bitmap becomes a preview item at
 * once. A background thread encodes it as JPEG into the URI-keyed map and posts message 2, which
 * shows the thumbnail and ends loading. The title bar's right button sends the text and the stored
 * bytes for the topic, then updates counts, posts a notification and goes back.
 */
package com.elmetia.report.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.kryptanium.net.KTNetRequest;
import com.kryptanium.net.KTNetRequestListener;
import com.kryptanium.notification.Notification;
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.DensityUtils;
import com.kryptanium.util.bitmap.BitmapUtil;
import com.elmetia.controller.BaseController;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.login.LoginManager;
import com.elmetia.model.TopicDetailModel;
import com.elmetia.model.UserProfile;
import com.elmetia.open.KTError;
import com.elmetia.report.api.NetApi;
import com.elmetia.res.R;
import com.elmetia.text.TextLengthWatcher;
import com.elmetia.tools.ImagePicker;
import com.elmetia.tools.ToastUtil;
import com.elmetia.validation.ConditionHandler;
import com.elmetia.validation.FieldCondition;
import com.elmetia.validation.InputRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * 回复帖子页面
 */
public class ReplyPublishPage extends BaseController{

	/**
	 * Bound in onViewCreated and released in onDestroy.
	 */
	private ConditionHandler inputToolbar;
	private TopicDetailModel topicModel;
	/**
	 * Maps each picked image URI to its JPEG bytes. The LinkedHashMap keeps pick order, which is
	 * the order images are sent in. Entries are written on a worker thread and read on the UI
	 * thread.
	 */
	private LinkedHashMap<Uri, byte[]> selectedImages;
	
	public ReplyPublishPage(Context context, Intent intent,
			HashMap<String, Object> params) {
		super(context, intent, params);
		// params must be non-null and hold the topic under "model"; its topicId addresses
		// the reply and its replyCount is bumped on success.
		this.topicModel = (TopicDetailModel) params.get("model");
	}
	@Override
	protected int getLayoutId() {
		return R.layout.publish_reply;
	}
	
	@Override
	protected View createTitlebar(Context context){
		TitleBarOptions options = new TitleBarOptions();
		options.rightIconRes = R.drawable.publish_button;
		options.showBack = true;
		options.rightBgStyle = 1;
		options.rightClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				publishReply();
			}
		};
		
		return TitleBarFactory.createTitleBar(context, this, options );
	}
	@Override
	public void onDestroy(Context context) {
		selectedImages = null;
		topicModel = null;
		inputToolbar.release();
		super.onDestroy(context);
	}
	
	@Override
	public void onResume(Context context) {
		super.onResume(context);
	}
	@Override
	public int[] viewsHasClickEvent() {
		// Only clicks on reply_add_image are routed to onClick below.
		return new int[]{R.id.reply_add_image};
	}
	@Override
	protected void onViewCreated(Context context, View parentView) {
		super.onViewCreated(context, parentView);
		EditText contentEdit = (EditText) parentView.findViewById(R.id.reply_content_edit);
		contentEdit.setMaxLines(1000);
		View showAddActionView = parentView.findViewById(R.id.reply_image_actions);
		View btnAddImage = parentView.findViewById(R.id.reply_add_image);
		// The image actions area starts hidden and the add button shown. They swap when an image
		// is picked and swap back when it is deleted.
		showAddActionView.setVisibility(View.GONE);
		btnAddImage.setVisibility(View.VISIBLE);
		TextView surplusCharacter = (TextView) parentView.findViewById(R.id.surplus_character);
		// The content field is checked against the default input rule, and bind() is called only
		// after that condition has been added.
		inputToolbar = new ConditionHandler(parentView.findViewById(R.id.input_toolbar));
		FieldCondition condition = new FieldCondition(contentEdit);
		condition.addRule(InputRules.defaultRule());		
		inputToolbar.addCondition(condition);
        inputToolbar.bind();
        Activity activity = (Activity) getContext();
		TextLengthWatcher helper = new TextLengthWatcher(activity);
		helper.bind(this, contentEdit, surplusCharacter, 1000);
	}
	
	private void addImage(Bitmap bitmap, final Uri uri) {
		Activity activity = (Activity) getContext();
		// Loading stays on until message 2, once the JPEG bytes are stored, so that no delete or
		// publish comes before them.
		// Each new image gets its own inflated item; a URI already in the map adds nothing.
		if (! getSelectedImages().containsKey(uri)) {
			View parentView = getView();
			final ViewGroup imageGroup = (ViewGroup) parentView.findViewById(R.id.reply_image_group);
			final View imageLayout = activity.getLayoutInflater().inflate(R.layout.publish_image_item, imageGroup, false);
			ImageView imagePreview = (ImageView) imageLayout.findViewById(R.id.image_preview);
			ImageView deleteImage = (ImageView) imageLayout.findViewById(R.id.image_delete);
			final View btnAddImage = parentView.findViewById(R.id.reply_add_image);
			// Delete removes both the item view and the map entry and shows the add button again.
			// Because case 0 of handleMessage checks that the map is empty, the picker can open
			// once more.
			deleteImage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					imageGroup.removeView(imageLayout);
					getSelectedImages().remove(uri);
					View parentView = getView();
					parentView.findViewById(R.id.reply_image_actions).setVisibility(
							View.GONE);
					btnAddImage.setVisibility(View.VISIBLE);
				}
			});

			// The preview shows the stored JPEG bytes, not the original bitmap.
			imagePreview.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					byte[] data = getSelectedImages().get(uri);
					ErrorHandler.showImage(data, null, null);
				}
			});
			imageGroup.addView(imageLayout);
			btnAddImage.setVisibility(View.GONE);
			saveImageThumbnail(uri, bitmap);
		}
	}
	
	private synchronized void saveImageThumbnail(final Uri uri, final Bitmap bitmap) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Quality 60 compression. The thumbnail below is decoded from these bytes, so it
				// shows the compressed result.
				byte[] data = BitmapUtil.bitmapToJpeg(bitmap, 60);
				getSelectedImages().put(uri, data);
				int w = getContext().getResources().getDimensionPixelSize(
						R.dimen.image_thumbnail_size);
				// This local shadows the bitmap parameter. It is the thumbnail, bounded on both
				// sides by image_thumbnail_size.
				Bitmap bitmap = BitmapUtil.optimizeBitmap(data, w, w);
				Message msg = getHandler().obtainMessage(
						2,
						bitmap);
				msg.sendToTarget();
			}
		}).start();
	}
	
	// Publishes the reply together with the selected images.
	private void publishReply() {
		// checkNetworkAvailable receives this page. When it returns false, nothing else happens.
		if (ErrorHandler.checkNetworkAvailable(this)) {
			EditText contentEdit = (EditText) getView().findViewById(R.id.reply_content_edit);
			if (isReplyValid(contentEdit.getEditableText().toString())) {
				String content = contentEdit.getEditableText().toString();
				showLoading();
				DensityUtils.hideSoftInput(getView());
                
				// Copies the stored bytes in insertion order. With no image picked, an empty list
				// is sent.
				ArrayList<byte[]> images = new ArrayList<byte[]>();
				Iterator<byte[]> iter = getSelectedImages().values()
						.iterator();
				while (iter.hasNext()) {
					images.add(iter.next());
				}
                // The reply is addressed by topicModel.topicId. The returned tag is registered
                // with addRequestTag below.
                int tag = NetApi.publishReply(content, images, topicModel.topicId, new KTNetRequestListener() {
					@Override
					public void onNetRequestComplete(KTNetRequest request,
							boolean success, Object successObj, Object failureObj) {
						// Loading is hidden first, on both success and failure.
						hideLoading();
						if (success) {
							// topicModel is the object passed in params, so anything else holding
							// it sees the new count.
							topicModel.replyCount = topicModel.replyCount+1;
							
							UserProfile loginUser = LoginManager.getCurrentUser();
							loginUser.postCount = loginUser.postCount + 1;
							ToastUtil.show(R.string.reply_published);
							NotificationCenter
									.post(new Notification("elmetia.notification.community.createdreply"));
							backInHorizontal(getContext());
						} else {
							// On failure the failure object is cast to KTError and its description
							// is toasted.
							KTError error = (KTError) failureObj;
							ToastUtil.show(error.description);
						}
					}
				});
				addRequestTag(tag);
			}
		}
	}
	
	/**
	 * Only null or zero length fails, with the hint toast. Text of two spaces has length 2 and
	 * passes.
	 */
	private boolean isReplyValid(String topicReplyContent){
		boolean validation = true;
		
		if(topicReplyContent == null || topicReplyContent.length() < 1|| TextUtils.isEmpty(topicReplyContent)){
			ToastUtil.show(R.string.content_hint);
			validation = false;
		}
		
		return validation;
	}
	
	// Lazily creates the map of selected image URIs to their JPEG data.
	private HashMap<Uri, byte[]> getSelectedImages() {
		if (selectedImages == null) {
			selectedImages = new LinkedHashMap<Uri, byte[]>();
		}
		return selectedImages;
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.reply_add_image) {
			DensityUtils.hideSoftInput(v);
			// The picker opens from handleMessage case 0 after 200 ms, so the keyboard is hidden
			// before it appears.
			getHandler().sendEmptyMessageDelayed(
					0, 200);
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what){
			case 0:
				// The picker is offered only while no image bytes are stored.
				if(getSelectedImages().size()< 1){
	    			ImagePicker.showPicker((Activity) this.getContext(), getView(), true,
	    					false, new ImagePicker.Callback() {
	    						@Override
	    						public void onImagePicked(byte fromType,
	    								Bitmap bitmap, Uri uri) {
	    							// A null bitmap is ignored: no loading is shown and the views
	    							// stay as they are.
	    							if (bitmap != null) {
	    								showLoading();
	    								addImage(bitmap, uri);
	    								View parentView = getView();
	    								parentView.findViewById(
	    										R.id.reply_add_image)
	    										.setVisibility(
	    												View.GONE);
	    								parentView
	    										.findViewById(R.id.reply_image_actions)
	    										.setVisibility(
	    												View.VISIBLE);
	    							}
	    						}

	    					});
	    		}
				break;
				
	    // Posted by saveImageThumbnail. The preview is looked up by id in the page view. Loading
	    // ends even when the thumbnail is null.
	    case 2:
		    	Bitmap img = (Bitmap) msg.obj;
			    if (img != null) {
			    	ImageView iv = (ImageView) getView().findViewById(R.id.image_preview);
				    iv.setImageBitmap(img);
			    }
			    hideLoading();
			    break;
		}
		// Both cases fall through to the base handler, whose result is returned.
		return super.handleMessage(msg);
	}
}
