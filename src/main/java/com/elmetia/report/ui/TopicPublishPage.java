/*
 * Runs the page for writing a new topic in the category taken from the "category-id" intent extra,
 * with one optional image. The image comes from the add button (message 2 after 300 ms opens the
 * picker), from a pending PublishRequest that asks for a pick, or from a "ui-path" extra decoded
 * on a worker thread. The last two deliver message 1 carrying "uri" and "image", which goes to
 * showImageItem and then addImage. addImage reuses one inflated item view, stores JPEG bytes on a
 * worker thread and posts message 3 to show the thumbnail and end loading. The title bar button
 * publishes the text, category and images, then bumps the user's post count, notifies and goes
 * back.
 */
package com.elmetia.report.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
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
import com.kryptanium.notification.NotificationCenter;
import com.kryptanium.util.DensityUtils;
import com.kryptanium.util.KTLog;
import com.kryptanium.util.bitmap.BitmapUtil;
import com.elmetia.controller.BaseController;
import com.elmetia.core.AppContext;
import com.elmetia.core.ui.ControllerStack;
import com.elmetia.core.ui.ErrorHandler;
import com.elmetia.core.ui.TitleBarFactory;
import com.elmetia.core.ui.TitleBarFactory.TitleBarOptions;
import com.elmetia.login.LoginManager;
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class TopicPublishPage extends BaseController {

	ImageView imagePreview;
	ImageView deleteImageView;
	ViewGroup imageContainer;
	/**
	 * Inflated once in onViewCreated together with imagePreview and deleteImageView. addImage
	 * attaches this same view to imageContainer, and delete detaches it.
	 */
	View imageItemView;
	/**
	 * Maps each image URI to its JPEG bytes, written on a worker thread and read on the UI thread.
	 */
	private LinkedHashMap<Uri,byte[]> selectedImages;
	private ConditionHandler inputToolbar;

	private int categoryId = 0;
	
	
    public TopicPublishPage(Context context, Intent intent,
	            HashMap<String, Object> params) {
		    super(context, intent, params);
		    // Defaults to 0 when the intent is null or lacks the extra. The value is sent with the
		    // published topic.
		    this.categoryId = intent != null ? intent.getIntExtra("category-id", 0) : 0;
	    }
	    
    	@Override
	    protected int getLayoutId() {
		    return R.layout.publish_topic;
	    }
	    
    	@Override
	    protected void onViewCreated(Context context, View parentView) {
		    super.onViewCreated(context, parentView);
		    EditText contentEdit = (EditText) parentView.findViewById(R.id.topic_content_edit);
		    String hintStr = context.getString(R.string.content_hint);
		    contentEdit.setHint(hintStr);
		    contentEdit.setMaxLines(1000);
		    // When a publish request is pending, the field is prefilled from "ui-description" on
		    // ControllerStack's current intent, not on the intent given to the constructor.
		    if(PublishRequest.hasImagePath() || PublishRequest.needsImagePick()){
		    	contentEdit.setText(ControllerStack.getCurrentIntent().getStringExtra("ui-description"));		    
		    }
		    inputToolbar = new ConditionHandler(parentView.findViewById(R.id.input_toolbar));
		    FieldCondition condition = new FieldCondition(contentEdit);
		    condition.addRule(InputRules.defaultRule());		
		    inputToolbar.addCondition(condition);
            inputToolbar.bind();
            TextView surplusCharacter = (TextView) parentView.findViewById(R.id.surplus_character);
            imageContainer = (ViewGroup) getView().findViewById(R.id.topic_image_container);
            // Inflated with imageContainer supplying layout parameters, but not attached. addImage
            // attaches it later.
            imageItemView = ((Activity)AppContext.getContext()).getLayoutInflater().inflate(R.layout.publish_image_item, imageContainer, false);
            imagePreview = (ImageView) imageItemView.findViewById(R.id.image_preview);
    	    deleteImageView = (ImageView) imageItemView.findViewById(R.id.image_delete);
    	   
    	    TextLengthWatcher helper = new TextLengthWatcher(context);
    	    helper.bind(this, contentEdit, surplusCharacter, 1000);
    	    // loadRequestedImage reads the PublishRequest flags, so it has to run before clear()
    	    // below.
    	    loadRequestedImage();
    	    PublishRequest.clear();
	    }
    	
	    @Override
        public void onDestroy(Context context) {
		    selectedImages = null;
		    super.onDestroy(context);
	    }
	
	    @Override
        public void onResume(Context context) {
		    super.onResume(context);
	    }
    	
	     // Loads the image handed over with the publish request.
	     private void loadRequestedImage(){
	     	// A request to pick takes precedence over a path when both are set.
	     	if(PublishRequest.needsImagePick()){
	     		ImagePicker.pickImage((Activity) this.getContext(), false, new ImagePicker.Callback(){
	    			 @Override
		             public void onImagePicked(byte fromType, Bitmap bitmap, Uri uri) {
                         // The picked URI is passed to scanMedia, then the URI and bitmap go to
                         // the handler as message 1.
                         ErrorHandler.scanMedia(getContext().getContentResolver(), uri);
		    			 Handler handler = getHandler();
		    			 HashMap<String, Object> obj = new HashMap<String, Object>();
	    	        	 obj.put("uri", uri);
	    	        	 obj.put("image", bitmap);
		    			 handler.sendMessage(handler.obtainMessage(1, obj));
			         }
	
	     		});
	     	}else if(PublishRequest.hasImagePath()){
	     		// The path comes from the current intent's "ui-path". If it is missing or empty,
	     		// no image is loaded.
	     		final String path = ControllerStack.getCurrentIntent().getStringExtra("ui-path");
	    		if(!TextUtils.isEmpty(path)){
	    			new Thread(){
	    				public void run() {
	    					// Decoded within a 1024 by 1024 bound off the UI thread. A null result
	    					// sends no message, so the page stays without an image.
	    					Bitmap img = BitmapUtil.optimizeBitmap(path, 1024, 1024);
	    					if(img != null){
                                Handler handler = getHandler();
			    	        	Map<String, Object> obj = new HashMap<String, Object>();
			    	        	// A file URI built from the path becomes the map key.
			    	        	obj.put("uri", Uri.fromFile(new File(path)));
			    	        	obj.put("image", img);
			                    
								handler.sendMessage(handler.obtainMessage(1, obj));
	    					}
	    				};
		    	    }.start();
	    		}
	     	}
		    
	    }

        
	    private void showImageItem(final Bitmap bitmap, final Uri uri) {
		    if (bitmap != null) {
                // As for a picked image, loading covers the page until message 3, once the JPEG
                // bytes are stored, so that no publish or delete comes before them.
                showLoading();
                addImage(bitmap, uri);
                getView().findViewById(R.id.topic_add_image).setVisibility(View.GONE);
			    getView().findViewById(R.id.topic_image_container).setVisibility(View.VISIBLE);
		    }
	    }
	
    	@Override
	    protected View createTitlebar(Context context) {
		    TitleBarOptions options = new TitleBarOptions();
		    options.showBack = true;
		    options.rightIconRes = R.drawable.publish_button;
		    options.rightBgStyle = 1;
		    options.rightClickListener = new OnClickListener() {
    		
    		    @Override
    		    public void onClick(View v) {
    			    publishTopic();
    		    }
    	    };
		    return TitleBarFactory.createTitleBar(context, this, options);
	    }
    	
		private void addImage(Bitmap bitmap, final Uri uri) {
			// An image whose URI is already stored gets no message 3. Loading is therefore hidden
			// here, or it would stay on.
			if (getSelectedImages().containsKey(uri)) {
				hideLoading();
			} else {
				// The listeners are set again on the reused views. Delete detaches the item, drops
				// the entry, shows the add button and hides the container.
				deleteImageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						imageContainer.removeView(imageItemView);
						getSelectedImages().remove(uri);
						getView().findViewById(R.id.topic_add_image).setVisibility(View.VISIBLE);
						imageContainer.setVisibility(View.GONE);
					}
				});

				imagePreview.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						byte[] data = getSelectedImages().get(uri);
    					ErrorHandler.showImage(data, null, null);
					}
				});
				
				imageContainer.addView(imageItemView);
				getView().findViewById(R.id.topic_add_image).setVisibility(View.GONE);
				saveImageThumbnail(uri, bitmap);
			}
		}
		
		/**
		 * Encodes the image as JPEG at quality 60, stores the bytes, decodes a thumbnail bounded
		 * by image_thumbnail_size from them, and posts it as message 3.
		 */
		private synchronized void saveImageThumbnail(final Uri uri, final Bitmap bitmap) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					byte[] data = BitmapUtil.bitmapToJpeg(bitmap, 60);
					getSelectedImages().put(uri, data);
					int w = getContext().getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
				    Bitmap bitmap = BitmapUtil.optimizeBitmap(data, w, w);
					Message msg = getHandler().obtainMessage(3, bitmap);
					msg.sendToTarget();
				}
			}).start();
		}
		
		// Publishes the topic together with the selected images.
		private void publishTopic() {
			if (ErrorHandler.checkNetworkAvailable(this)) {
				EditText contentEdit = (EditText) getView().findViewById(R.id.topic_content_edit);
				if (isContentValid(contentEdit.getEditableText().toString())) {
					final Context context = getContext();
					String content = contentEdit.getEditableText().toString();
					DensityUtils.hideSoftInput(getView());
					showLoading();
				
					ArrayList<byte[]> images = new ArrayList<byte[]>();
					// Entries are walked in insertion order, so images are sent in the order they
					// were added.
					Iterator<Map.Entry<Uri, byte[]>> it = getSelectedImages().entrySet().iterator();
					while(it.hasNext()) {
						final Map.Entry<Uri, byte[]> entry = it.next();
						if (! "".equals(entry.getValue())) {
							images.add(entry.getValue());
						}
					}
					
					// Sends the content, the categoryId from the intent and the collected images.
					// The tag is registered below.
					int tag = NetApi.publishTopic(content, categoryId, images, new KTNetRequestListener(){
						@Override
						public void onNetRequestComplete(KTNetRequest request, 
								boolean success, Object successObj, Object failureObj) {
							// Loading is hidden on both outcomes before the result is handled.
							hideLoading();
							if(success){
								UserProfile user = LoginManager.getCurrentUser();
								user.postCount = user.postCount +1;
								ToastUtil.show(R.string.topic_published);
					    		NotificationCenter.post("elmetia.notification.community.createdtopic");
					    		backInHorizontal(context);
							}else{
								// The failure object is cast to KTError. Its code is logged and
								// its description toasted.
								KTError error = (KTError)failureObj;
    							KTLog.d("YpPublishTopicPage", "alex all friend request, errorCode = " + error.code);
    							ToastUtil.show(error.description);
							}
						}
					});

					addRequestTag(tag);
				}
			}
		}
	
		/**
		 * Empty text is refused with the hint toast.
		 */
		private boolean isContentValid(String topicContent){
			// TextUtils.isEmpty treats null and "" as empty. Whitespace-only text passes.
			if (TextUtils.isEmpty(topicContent)) {
				ToastUtil.show(R.string.content_hint);
				return false;
			}
			return true;
		}
	
	    
        // Lazily creates the map of selected image URIs to their JPEG data.
        private HashMap<Uri, byte[]> getSelectedImages() {
		    if (selectedImages == null) {
			    selectedImages = new LinkedHashMap<Uri,byte[]>();
		    }
		    return selectedImages;
	    }
    	
	    @Override
        public int[] viewsHasClickEvent() {
		    return new int[] {R.id.topic_add_image};
	    }

	    @Override
        public void onClick(View v) {
		    int id = v.getId();
		    if (id == R.id.topic_add_image) {
            	DensityUtils.hideSoftInput(v);
                // The picker opens from handleMessage case 2 after 300 ms, once the keyboard is
                // hidden.
                getHandler().sendEmptyMessageDelayed(2, 300);
		    }
	    }

	    @Override
	    public boolean handleMessage(Message message) {
	    	switch(message.what){
	    		// Case 1 returns true without calling the base handler. Cases 2 and 3 fall through
	    		// to it.
	    		case 1:
	    			@SuppressWarnings("unchecked")
	    			HashMap<String, Object> params = (HashMap<String, Object>)message.obj;
	            	Uri uri = (Uri) params.get("uri");
	            	Bitmap img = (Bitmap) params.get("image");
	            	showImageItem(img, uri);
	    			return true;
	    			
	    		// The thumbnail goes straight into the reused imagePreview field. Loading ends
	    		// even if the thumbnail is null.
	    		case 3:
	    			Bitmap bitmap = (Bitmap) message.obj;
	    			if (bitmap != null) {
						imagePreview.setImageBitmap(bitmap);
	    			}
	    			hideLoading();
	    			break;
	    		
	    		case 2:
	    			// The picker is offered only while no image bytes are stored.
	    			if(getSelectedImages().size()< 1){
	    			ImagePicker.showPicker((Activity) this.getContext(), getView(), true,  false, new ImagePicker.Callback(){
	    	        @Override
		             public void onImagePicked(byte fromType, Bitmap bitmap, Uri uri) {
		                if (bitmap != null) {
                            showLoading();
                            addImage(bitmap, uri);
						    getView().findViewById(R.id.topic_add_image).setVisibility(View.GONE);
							getView().findViewById(R.id.topic_image_container).setVisibility(View.VISIBLE);
		                }
			         }
	
	     		});
	    		}
	    		break;
	    	}
	    	return super.handleMessage(message);
	    }
}
