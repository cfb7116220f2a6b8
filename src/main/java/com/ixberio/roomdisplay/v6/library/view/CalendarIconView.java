/*
 * Draws a circular badge on a transparent background: two white concentric rings, a short
 * horizontal line on each side, and an icon bitmap in the centre. onMeasure sets the height from
 * the suggested minimum and asks for a width of twice that, and it loads the icon the first time
 * it runs. onSizeChanged then replaces width and height with the padded-in size and rescales the
 * icon. onDraw reads only those two fields and the scaled bitmap. If the context is a
 * GoGetActivity, its font is applied to the paint.
 */
package com.ixberio.roomdisplay.v6.library.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v6.library.R;

public class CalendarIconView extends View {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float mDefaultFontHeight = 18f;
    private float mDefaultTitleFontHeight = 24f;
    private float mFontHeight;
    private float mTitleFontHeight;

    /**
     * Drawing size: first the measured size from onMeasure, then the size minus padding from
     * onSizeChanged; onDraw uses whichever was written last.
     */
    private float width = 0;
    private float height = 0;
    /**
     * The decoded source is recycled right after scaling, so only scaledBitmap stays usable.
     */
    private Bitmap iconBitmap;
    private Bitmap scaledBitmap;


    /**
     * Every constructor goes through setUp; this one passes null, so no theme attributes are read.
     */
    public CalendarIconView(Context context) {
        super(context);
        setUp(null);
    }

    public CalendarIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(attrs);
    }

    public CalendarIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp(attrs);
    }

    public CalendarIconView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setUp(attrs);
    }

    private void loadSettings(AttributeSet attrs) {
        // Load attributes
        final TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.UpcomingMeetingTheme, 0, 0);
        a.recycle();
    }

    private void setUp(AttributeSet attrs) {
        if (attrs != null) {
            loadSettings(attrs);
        }

        paint.setColor(Color.BLACK);
        paint.setTextSize(mFontHeight);
        paint.setStyle(Paint.Style.FILL);

        GoGetActivity mainGoGet = null;
        if (getContext() instanceof GoGetActivity) {
            mainGoGet = (GoGetActivity) getContext();
        }
        if (mainGoGet != null) {
            paint.setTypeface(mainGoGet.getFont());
        }

        // On Android, setOnClickListener makes the view clickable, so the setClickable(false)
        // below must come after it or the view would consume taps.
        setOnClickListener(clickListener);

        setClickable(false);

        // setZ exists only from API 21, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.setZ(20);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minh = getSuggestedMinimumHeight() + getPaddingTop() + getPaddingBottom();

        // These raw spec sizes are replaced by the resolved values just below.
        width = View.MeasureSpec.getSize(widthMeasureSpec);
        height = View.MeasureSpec.getSize(heightMeasureSpec);

        // resolveSizeAndState can carry state bits in the high byte when the spec is too small;
        // only the size part is kept in the float and passed on to setMeasuredDimension.
        height = Math.max(10, resolveSizeAndState(minh, heightMeasureSpec, 0) & View.MEASURED_SIZE_MASK);      // NEVER less than 10 pixels height
        // The width is twice the height, NEVER less than 10 pixels
        width = Math.max(10, resolveSizeAndState((int) height * 2, widthMeasureSpec, 1) & View.MEASURED_SIZE_MASK);

        setMeasuredDimension((int) width, (int) height);

        // The icon is only loaded here on the first measure; later size changes rescale it in
        // onSizeChanged.
        if (scaledBitmap == null) {
            loadBitmap();
        }
    }

    private void loadBitmap() {
        iconBitmap = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.v6_icon_quickbook_white);
        // The icon is a square of half the height, so a height of 40 gives 20 by 20 pixels; a
        // height below 2 still gives a size of 1 pixel.
        scaledBitmap = Bitmap.createScaledBitmap(iconBitmap, Math.max(1, (int) height / 2), Math.max(1, (int) height / 2), false);
        iconBitmap.recycle();

    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The paint is switched to a white 2 px stroke on every draw, which replaces the black
        // fill set in setUp.
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);

        float lineWidth;
        lineWidth = (float) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

        // Gap between the lines and the outer ring; a height of 64 gives 4 px.
        float dashLine = height / 16;

        // Ring radii are height/2 - 2 and height/2 - 8; a height of 64 gives 30 and 24 around the
        // centre.
        canvas.drawCircle(width / 2, height / 2, height / 2 - 2, paint);
        canvas.drawCircle(width / 2, height / 2, height / 2 - 8, paint);
        // Right line: with width 128 and height 64 it runs at y = 32 from x = 124 in to x = 64 +
        // 32 + 4 = 100.
        canvas.drawLine(width - dashLine, height / 2, width / 2 + height / 2 + dashLine, height / 2, paint);
        // Left line, mirrored: with the same sizes it runs from x = 4 out to x = 64 - 32 - 4 = 28.
        canvas.drawLine(dashLine, height / 2, width / 2 - height / 2 - dashLine, height / 2, paint);


        // Subtracting half the bitmap's size from the centre point centres the icon inside the
        // rings.
        canvas.drawBitmap(scaledBitmap, (width / 2) - scaledBitmap.getWidth() / 2, (height / 2) - scaledBitmap.getHeight() / 2, paint);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float hPadding = getPaddingLeft() + getPaddingRight();
        float vPadding = getPaddingTop() + getPaddingBottom();

        // Padding on both sides is removed before the icon is rescaled from the new height.
        width = w - hPadding;
        height = h - vPadding;
        loadBitmap();
    }


    /**
     * Has no action; it is attached in setUp, and the view is then set non-clickable.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };


}
