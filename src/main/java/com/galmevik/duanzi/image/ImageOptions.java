package com.galmevik.duanzi.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.galmevik.duanzi.R;
import com.galmevik.duanzi.image.display.DisplayOptions;

/**
 * 图片加载的显示配置（占位图等）
 */

public class ImageOptions {
	//用户头像的显示配置，使用icon_user作为占位图
	public static DisplayOptions userIconOptions(){
		//此处的failImage(int)参数为drawable资源id
		return new DisplayOptions.Builder().loadingImage(R.drawable.icon_user).emptyUriImage(R.drawable.icon_user).failImage(R.drawable.icon_user)
				.cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();
	}

	public static DisplayOptions imageOptions(){
		// Unlike the other options, a failed load shows no image. The cast picks the Drawable
		// overload.
		return new DisplayOptions.Builder().loadingImage(R.drawable.img_default).emptyUriImage(R.drawable.img_default).failDrawable((Drawable) null)
				.cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();
	}

	public static DisplayOptions loadingOptions(){
		return new DisplayOptions.Builder().loadingImage(R.drawable.img_default).emptyUriImage(R.drawable.img_default).failImage(R.drawable.img_default)
				.cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();
	}

	/**
	 * Same settings as loadingOptions.
	 */
	public static DisplayOptions errorOptions(){
		return new DisplayOptions.Builder().loadingImage(R.drawable.img_default).emptyUriImage(R.drawable.img_default).failImage(R.drawable.img_default)
				.cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();
	}
}
