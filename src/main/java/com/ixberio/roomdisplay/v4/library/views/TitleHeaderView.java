/*
 * Wraps content declared in XML under a title header: it inflates the header layout, then moves
 * its own declared children into the header's inner layout.
 */
package com.ixberio.roomdisplay.v4.library.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixberio.v4.library.R;

public class TitleHeaderView extends LinearLayout {
	private TextView titleTextView;
	private ImageView titleImageView;
	private LinearLayout innerLayout;

	public TitleHeaderView(Context context) {
		this(context,null);
	}

	public TitleHeaderView(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}

	public TitleHeaderView(Context context, AttributeSet attrs, int defaultStyle) {
		// Null attributes are passed up, so the XML attributes are not applied to this outer
		// layout; init uses them only for the inner layout's parameters.
		super(context, null,defaultStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs){
		inflate(getContext(), R.layout.v4_title_header, this);

		titleTextView = (TextView)findViewById(R.id.v4_title_header_text);
		titleImageView = (ImageView)findViewById(R.id.v4_title_header_image);
		innerLayout = (LinearLayout)findViewById(R.id.v4_title_header_inner);
		setOrientation(VERTICAL);

		if (attrs != null) {
			// generateLayoutParams reads the layout_ attributes, such as width and height, from
			// the XML tag.
			innerLayout.setLayoutParams(generateLayoutParams(attrs));
		}
	}

	@Override
	protected void onFinishInflate(){
		super.onFinishInflate();

		// Move every child except the inflated page layout into the inner layout
		for(int i = 0; i< getChildCount(); i++){
			View view = getChildAt(i);
			if(view.getId() != R.id.v4_page_layout) {
				removeViewAt(i);
				innerLayout.addView(view);
				// Steps back one, because removing the child shifts the next one into index i.
				i--;
			}
		}
		innerLayout.invalidate();
	}
}
