/*
 * Shows one image full screen. It takes the image from a byte array in the data map, a file path,
 * or a URL in the Intent, checked in that order. While the image loads, a rotating loading icon is
 * shown. Byte data and files are decoded on a new thread and the bitmap is handed to the main
 * looper, while a URL goes through BitmapLoader. A null bitmap shows a failure toast and goes
 * back, as does dismissing the image, and onDestroy clears the sources and frees the large image
 * cache.
 */
package com.elmetia.core.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.kryptanium.util.KTLog;
import com.kryptanium.util.bitmap.BitmapLoadListener;
import com.kryptanium.util.bitmap.BitmapLoader;
import com.kryptanium.util.bitmap.BitmapUtil;
import com.elmetia.controller.BaseController;
import com.elmetia.imagecache.ImageCache;
import com.elmetia.res.R;
import com.elmetia.tools.ImageLoader;
import com.elmetia.tools.ToastUtil;
import com.elmetia.widget.YoMoveImage;

import java.util.HashMap;

/**
 * Full-screen preview of a screenshot given as raw data, a file path or a URL.
 */
public class ScreenshotPreviewController extends BaseController {
    private byte[] imageData;
    private String imageUrl;
    private String imagePath;
    /**
     * The field is static, so one animation object is created on first use and shared by every
     * instance.
     */
    private static RotateAnimation loadingAnimation;

    public ScreenshotPreviewController(Context context, Intent extras, HashMap<String, Object> data) {
        super(context, extras, data);
        // The data map may be null, but extras must not be, since it is read without a check.
        if (data!=null) {
            this.imageData = (byte[]) data.get("image_data");
        }
        this.imageUrl = extras.getStringExtra("image_url");
        this.imagePath = extras.getStringExtra("image_path");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.kryptanium_view_screeanshot;
    }

    private void startLoadingAnimation(YoMoveImage moveImage) {
        if (loadingAnimation == null) {
            // The icon turns about the view's center every 1500 ms, repeating without end at a
            // constant speed.
            loadingAnimation = new RotateAnimation(0.0f,359.f, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
            loadingAnimation.setDuration(1500);
            loadingAnimation.setRepeatCount(RotateAnimation.INFINITE);
            loadingAnimation.setInterpolator(new LinearInterpolator());
        }
        moveImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        moveImage.setAnimation(loadingAnimation);
        moveImage.setImageResource(R.drawable.elmetia_image_icon_loading);
        loadingAnimation.startNow();
    }

    @Override
    protected void onViewCreated(final Context context, View v) {
        super.onViewCreated(context, v);
        // Alpha 245 of 255 gives a nearly opaque black backdrop.
        v.setBackgroundColor(Color.argb(245, 0, 0, 0));
        final YoMoveImage moveImage = (YoMoveImage) v.findViewById(R.id.elmetia_image);
        moveImage.setImageBitmap(null);
        moveImage.setOnDismissListener(new YoMoveImage.OnDismissListener() {
            @Override
            public void onDismiss() {
                // A dismiss that comes after the controller is destroyed does nothing.
                if (!isDestroyed()){
                    getManager().back(context);
                }
            }
        });
        // Only one source is used. With none set, or with an empty URL, no loading starts and the
        // view stays blank.
        if (imageData != null) {
            startLoadingAnimation(moveImage);
            Thread thread = new Thread() {

                @Override
                public void run() {
                    // Decoding runs off the main thread; a failed decode yields null, which the
                    // handler below reports with a toast before going back, as the URL branch does.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                    // The handler is bound to the main looper, so the callback touches the views
                    // on the UI thread.
                    Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

                        public boolean handleMessage(Message msg) {
                            // The spinner is stopped first, so both outcomes leave a still view.
                            moveImage.getAnimation().cancel();
                            moveImage.setAnimation(null);
                            Bitmap bitmap = (Bitmap) msg.obj;
                            if (bitmap == null) {
                                ToastUtil.show(R.string.elmetia_loading_failed);
                                getManager().back(context);
                                // Returning false lets the Handler's own handleMessage run as
                                // well; the plain Handler here does nothing there.
                                return false;
                            }
                            KTLog.d("KryptaniumScreenshot", "Preview screenshot,size=" + bitmap.getWidth() + "x"
                                    + bitmap.getHeight());
                            moveImage.setImageBitmap(bitmap);
                            // Moving is enabled only once a real bitmap is in place.
                            moveImage.setMoveEnabled(true);
                            return false;
                        }
                    });
                    handler.obtainMessage(0, bitmap).sendToTarget();
                }
            };
            thread.start();
        }else if (imagePath!=null){
            startLoadingAnimation(moveImage);
            Thread thread = new Thread(){
                @Override
                public void run() {
                    // The file is read through BitmapUtil.optimizeBitmap with 1024 by 1024 as the
                    // bounds; a null result takes the failure path in the handler.
                    Bitmap bitmap = BitmapUtil.optimizeBitmap(imagePath,1024,1024);

                    Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

                        public boolean handleMessage(Message msg) {
                            moveImage.getAnimation().cancel();
                            moveImage.setAnimation(null);
                            Bitmap bitmap = (Bitmap) msg.obj;
                            if (bitmap == null) {
                                ToastUtil.show(R.string.elmetia_loading_failed);
                                getManager().back(context);
                                return false;
                            }
                            KTLog.d("KryptaniumScreenshot", "Preview screenshot,size=" + bitmap.getWidth() + "x"
                                    + bitmap.getHeight());
                            moveImage.setImageBitmap(bitmap);
                            moveImage.setMoveEnabled(true);
                            return false;
                        }
                    });
                    handler.obtainMessage(0, bitmap).sendToTarget();
                }
            };
            thread.start();
        } else if (imageUrl != null && imageUrl.length() > 0) {
            startLoadingAnimation(moveImage);
            // The request goes to a URL built by ImageLoader.getResizedUrl for 768 by 1024, not to
            // the given URL itself.
            String url = ImageLoader.getResizedUrl(imageUrl, 768, 1024);
            BitmapLoader imageLoader = new BitmapLoader();
            imageLoader.load(url, new BitmapLoadListener() {

                @Override
                public void onStart() {
                }

                @Override
                public void onLoaded(Bitmap bitmap) {
                    // Results that arrive after destroy are dropped, so the views and manager of a
                    // closed screen are not touched.
                    if (isDestroyed()==false) {
                        if (bitmap != null) {
                            moveImage.getAnimation().cancel();
                            moveImage.setAnimation(null);
                            moveImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            moveImage.setImageBitmap(bitmap);
                            moveImage.setMoveEnabled(true);
                        } else {
                            ToastUtil.show(R.string.elmetia_loading_failed);
                            getManager().back(context);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy(Context context) {
        imageData = null;
        imagePath = null;
        imageUrl = null;
        // Frees the large cache of the ImageCache singleton as the preview closes.
        ImageCache.getInstance().releaseLargeCache();
        super.onDestroy(context);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public int[] viewsHasClickEvent() {
        return null;
    }
}
