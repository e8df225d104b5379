/*
 * A LinearLayout that hands its width constraint to the superclass for both width and height, so
 * its height is measured under the same limit as its width.
 */
package com.telvatec.receive.main;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class GridViewGroup extends LinearLayout {

	public GridViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean arg0, int arg1, int arg2, int arg3, int arg4) {
		super.onLayout(arg0, arg1, arg2, arg3, arg4);
	}


	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// The width spec is used for both dimensions
		super.onMeasure(widthSpec, widthSpec);
	}


}
