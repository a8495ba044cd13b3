/*
 * Builds Universal Image Loader display options for three uses; each call returns a new object.
 * All three cache in memory and on disk and decode as ARGB_8888, and differ only in the drawables
 * shown while loading, for an empty URI and on failure.
 */
package com.galmevik.duanzi.image;

import android.graphics.Bitmap;

import com.galmevik.duanzi.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 图片加载的显示配置（占位图等）
 */

public class ImageOptions {
	//用户头像的显示配置，使用icon_user作为占位图
	public static DisplayImageOptions userIconOptions(){
		//此处的failImage(int)参数为drawable资源id
		return new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.icon_user).showImageForEmptyUri(R.drawable.icon_user).showImageOnFail(R.drawable.icon_user)
				.cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();
	}

	/**
	 * Shows img_default while loading and for an empty URI.
	 */
	public static DisplayImageOptions imageOptions(){
		// Unlike the other options, a failed load shows no image.
		return new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.img_default).showImageForEmptyUri(R.drawable.img_default).showImageOnFail(null)
				.cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();
	}

	/**
	 * Same as imageOptions, except that a failed load also shows img_default.
	 */
	public static DisplayImageOptions loadingOptions(){
		return new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.img_default).showImageForEmptyUri(R.drawable.img_default).showImageOnFail(R.drawable.img_default)
				.cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();
	}
}
