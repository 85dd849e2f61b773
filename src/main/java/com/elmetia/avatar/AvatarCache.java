/*
 * Keeps circular avatar bitmaps in one process-wide cache and loads missing ones through a shared
 * loader. Both statics are created lazily under the class lock, and the loader is given the same
 * cache instance. getCircleAvatar only reads the cache, building the default avatar when needed.
 * loadCircleAvatar falls back to the loader when nothing is cached, crops the result to a circle,
 * caches it under the "_circle" key and reports it to the listener.
 */
package com.elmetia.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;

import com.kryptanium.util.bitmap.BitmapCache;
import com.kryptanium.util.bitmap.BitmapLoadListener;
import com.kryptanium.util.bitmap.BitmapLoader;
import com.kryptanium.util.bitmap.BitmapUtil;
import com.elmetia.res.R;

public class AvatarCache {
	private static BitmapCache circleCache; //缓存头像, 圆形头像以图片的key+"_circle"的形式作为key
	private static BitmapLoader imageLoader; 
	public static synchronized BitmapCache getCircleCache() {
		if ( circleCache == null ) {
			circleCache = new BitmapCache( 10, 20 );
		}
		return circleCache;
	}
	public static synchronized BitmapLoader getImageLoader() {
		if ( imageLoader == null ) {
			imageLoader = new BitmapLoader();
			imageLoader.setCache( getCircleCache() );
		}
		return imageLoader;
	}
	
	/** 获取用户圆形头像
	 * @param useDefaultAvatarIfFailed 缓存中没有时是否使用默认头像代替返回
	 */
	public static synchronized Bitmap getCircleAvatar( Context context, String imgPath, boolean useDefaultAvatarIfFailed ) {
		BitmapCache cache = getCircleCache();
		
		Bitmap img = null;
		if ( imgPath != null ) {
			String newKey = imgPath + "_circle";
			Bitmap cachedImg = cache.get( newKey );
			if ( cachedImg != null ) {
				img = cachedImg;
			}else if ( useDefaultAvatarIfFailed ) {
				// Recurses with a null path to get the default circle avatar, and passing false
				// keeps the recursion to one level. Example: a path with no cached circle returns
				// the default when the flag is true, and null when it is false.
				img = getCircleAvatar(context, null, false);
			}
		}else {
			//用户还未上传头像, 本地生成默认头像
			String newKey = "default_avatar_circle";
			img = cache.get( newKey );
			if ( img == null ) {
				// The default drawable must be a BitmapDrawable for this cast. It is cropped once
				// and then served from the cache under a fixed key.
				img = BitmapUtil.createCircleBitmap( ((BitmapDrawable)context.getResources().getDrawable(R.drawable.default_avatar)).getBitmap() );
				cache.put( newKey, img );
			}
		}
		return img;
	}
	public static synchronized void loadCircleAvatar( final Context context, final String imgPath, final BitmapLoadListener listener ) {
		// With false, a null path still yields the default avatar, so only a non-null path with no
		// cached circle reaches the branches below.
		Bitmap circleImg = getCircleAvatar( context, imgPath, false );
		if ( circleImg != null ) {
			if ( listener != null ) {
				listener.onLoaded(circleImg);
			}
		}else if ( TextUtils.isEmpty(imgPath) ) {
			if ( listener != null ) {
				listener.onLoaded( null );
			}
		}else {
			BitmapLoader loader = getImageLoader();
			
			loader.load(imgPath, new BitmapLoadListener() {
				
				@Override
				public void onFailed() {
					if ( listener != null ) {
						listener.onFailed();
					}
				}
				
				@Override
				public void onLoaded(Bitmap bitmap) {
					if ( bitmap != null ) {
						String newKey = imgPath + "_circle";
						Bitmap circleBitmap = BitmapUtil.createCircleBitmap(bitmap);
						// circleCache is already set here because the getCircleAvatar call at the
						// top of this method created it.
						circleCache.put( newKey, circleBitmap );
						if ( listener != null ) {
							listener.onLoaded( circleBitmap );
						}
					}else {
						if ( listener != null ) {
							// A null load result is passed on as onLoaded(null), not onFailed,
							// so listeners must handle a null bitmap.
							listener.onLoaded( bitmap );
						}
					}
				}
			});
		}
	}
}
