package com.hb;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The live picture. It takes no touches itself, so a tap on the picture reaches the activity's
 * onTouchEvent.
 */
public class TouchImageView extends ImageView {

	public TouchImageView(Context context) {
		super(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
