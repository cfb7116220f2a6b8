/*
 * TextView that shrinks its font so a single line of text fits the available width. When the text
 * changes, the size range is reset; when the width changes, the current range is reused. In both
 * cases refitText binary-searches sizes between minTextSize and preferredTextSize, measuring with
 * a copy of the view's paint. It then applies the lower bound in pixels.
 */
package com.ixberio.roomdisplay.v4.library.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.ixberio.v4.library.R;

/**
 * Automatically scale text to fit within the view's width.
 *
 */
public class AutoScaleTextView extends GoGetTextView {
	// Minimum text size for this text view
    private float minTextSize;
    // Paint used to measure text
    private Paint textPaint;
    // Largest font size to use
    private float preferredTextSize;
    // Original preferred size, restored when the text changes
    private float orgPreferredTextSize;
    private float maxHeight;
    /**
     * Width left for text: the first positive width minus horizontal padding, kept from then on.
     * -1 means not yet computed.
     */
    private int _tWidth					= -1;
    
    /**
     * Creates a new instance
     *
     * @param context The context object
     */
    public AutoScaleTextView(Context context) {
    	super(context);
        textPaint = new Paint();
        
    	minTextSize 		= 1;
        // The upper bound starts at the text size present at construction, and onTextChanged
        // restores it.
        orgPreferredTextSize = preferredTextSize = getTextSize();
    }

    /**
     * Creates a new instance
     *
     * @param context The context object
     * @param attrs The Attributes of the XML tag that is inflating the view
     */
    public AutoScaleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint = new Paint();
        
    	minTextSize 		= 1;
        orgPreferredTextSize = preferredTextSize = getTextSize();
    }
    
    /**
     * Creates a new instance
     *
     * @param c The context object
     * @param attrs The Attributes of the XML tag that is inflating the view
     * @param defStyle Value that points to default styles.
     */
    public AutoScaleTextView(Context c, AttributeSet attrs, int defStyle) {
        super(c, attrs, defStyle);
        textPaint = new Paint();
        
        TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.AutoScaleTextView, defStyle, 0);
    	// Read from the styled attribute, defaulting to 1. Only this constructor reads it.
    	minTextSize 		= a.getDimension(R.styleable.AutoScaleTextView_minTextSize, 1);
    	a.recycle();
    	
        orgPreferredTextSize = preferredTextSize = getTextSize();
    }
 
    
    /**
     * Setup the minimum text size for this view
     * 
     * @param minTextSize Text size to constrain these bounds
     */
    public void setMinTextSize(float minTextSize) {
    	// Lasts only until the next text change, which resets the minimum to 1.
    	this.minTextSize = minTextSize;
    }

    
    /**
     * Resize the text size to fit the specified width
     * 
     * @param text Source text to fit
     * @param textWidth Maximum width the draw area can be before failing
     */
    private void refitText(String text, int textWidth) {
        // A zero width (before layout) or empty text leaves the size unchanged.
        if (textWidth > 0) {
            if (text == null || text.length() == 0) { 
            	return;
            }

            if (_tWidth == -1) {
                int availableWidth 	= textWidth - this.getPaddingLeft() - this.getPaddingRight();
                _tWidth				= availableWidth;
            }

            textPaint.set(this.getPaint());

            // Binary search
            while(preferredTextSize - minTextSize > 0.5) {            	
                float size = (preferredTextSize + minTextSize) / 2;
                textPaint.setTextSize(size);

                if (textPaint.measureText(text) >= _tWidth) {
                	preferredTextSize = size;
                } else {
                	minTextSize = size;
                }
            }
            
            // The lower bound is the largest probed size narrower than _tWidth, or the starting
            // minimum if no probe fit.
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
        }
    }

    
    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
    	// Resetting both bounds lets a shorter text grow back after a longer one shrank the font.
    	preferredTextSize 	= orgPreferredTextSize;
    	minTextSize 		= 1;
       refitText(text.toString(), this.getWidth());
    }
    
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only width changes refit. The bounds are not reset here, so the search continues from
        // the range left by the previous fit.
        if (w != oldw) {
            refitText(this.getText().toString(), w);
        }
    }
}
