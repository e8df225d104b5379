/*
 * Gallery adapter over a fixed array of drawables, creating a new 175x175 pixel ImageView for each
 * position. getItem returns the position itself, not the drawable.
 */
package com.telvatec.receive.main;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

public class DrawableGalleryAdapter extends BaseAdapter {

	private Context context;
	private Drawable[] drawables;

	public DrawableGalleryAdapter(Context context, Drawable[] drawables) {
		this.context = context;
		this.drawables = drawables;
	}

	public int getCount() {
		return drawables.length;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused, so every call allocates a new view.
		ImageView imageView = new ImageView(context);

		imageView.setImageDrawable(drawables[position]);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setLayoutParams(new Gallery.LayoutParams(175, 175));

		return imageView;
	}
}
