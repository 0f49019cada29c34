/*
 * Supplies square thumbnail views for an array of image ids, reusing recycled views and loading
 * each image through a shared bitmap LRU cache keyed by id. updateData replaces the array and
 * refreshes the attached list. setImageSize sets the square side that is applied to every view
 * returned afterwards.
 */
package com.galtevio.camera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.galtevio.R;
import com.galtevio.utils.BitmapLruCache;

public class ThumbnailBaseAdapter extends BaseAdapter {
	
	private final Context context;
	
	/**
	 * Starts empty so that getCount is 0 before updateData is called.
	 */
	private Integer[] imageIds = new Integer[0];
	private AbsListView.LayoutParams layoutParams;
	private BitmapLruCache<Integer> cache;
	
	public ThumbnailBaseAdapter(Context context, BitmapLruCache<Integer> imageCache) {
		this.context = context;
		this.cache = imageCache;
	}
	
	public void updateData(Integer[] imageIds) {
		this.imageIds = imageIds;
		notifyDataSetChanged();
	}
	
	public void setImageSize(int imageSize) {
		layoutParams = new AbsListView.LayoutParams( imageSize, imageSize);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ThumbnailImageView imageView = (ThumbnailImageView) convertView;
		
		if(imageView == null) {
			// Inflated without a parent, so its size comes only from the layout params set on the
			// next line.
			imageView = (ThumbnailImageView) LayoutInflater.from(context).inflate(R.layout.camera_thumbnail_image, null);
		}
		
		imageView.setLayoutParams(layoutParams);
		// The boxed id serves both as the image to load and as the cache key.
		imageView.setImage(context, (Integer) getItem(position), cache);
		
		return imageView;
	}

	@Override
	public int getCount() {
		return imageIds.length;
	}

	@Override
	public Object getItem(int index) {
		return imageIds[index];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

}
