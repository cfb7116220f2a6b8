/*
 * TextView that keeps a second Paint for measuring text. initialise copies the view's current
 * paint settings into it, so measurements match how the view draws at that moment.
 */
package com.ixberio.roomdisplay.v4.library.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view holding a separate paint for measuring text.
 *
 */
public class AutoScaleBothTextView extends TextView {
	private static final float VERTICAL_FONT_SCALING_FACTOR = 0.9f;
	
	private Paint mTestPaint; 
	
	/**
	 * Creates a new instance
	 *
	 * @param context The Context
	 */
	public AutoScaleBothTextView(Context context) {
		super(context);
	}

	/**
	 * Creates a new instance
	 *
	 * @param context The Context
	 * @param attrs The attributes of the XML tag that is inflating the view
	 */
	public AutoScaleBothTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Copy the view's paint into the test paint
	 */
	private void initialise() {
		mTestPaint = new Paint();
        // Later changes to the view's paint are not reflected until initialise runs again.
        mTestPaint.set(this.getPaint());
	}
}
