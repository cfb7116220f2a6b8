/*
 * Draws a horizontal track with two circular thumbs and keeps the selection as two fractions of
 * the range. These fractions become screen x positions for drawing and hit tests, and values of
 * type T for the listener. A touch picks the nearer thumb on down, moves it on each move, and lets
 * go on up or cancel, and min can never pass max. Values of any Number type are handled as
 * doubles; toValue rounds them back to Integer or Long when the absolute minimum has that type.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A slider with two thumbs that select a range between an absolute minimum and maximum. The
 * listener hears of changes the user drags, on release, or on every move when notify while
 * dragging is set. Setting a value from code never calls the listener.
 */
public class RangeSeekBar<T extends Number> extends View {

    private static final int THUMB_NONE = 0;
    private static final int THUMB_MIN = 1;
    private static final int THUMB_MAX = 2;

    private Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Kept only so toValue can tell which Number type to return.
     */
    private final T _absoluteMin;
    private final double _absoluteMinValue;
    private final double _absoluteMaxValue;

    /**
     * The selected values as fractions of the range, from 0 to 1.
     */
    private double _normalizedMin = 0d;
    /**
     * Invariant: 0 <= _normalizedMin <= _normalizedMax <= 1, kept by both setters and by
     * trackTouch.
     */
    private double _normalizedMax = 1d;

    /**
     * Pixels from 14 dp and 4 dp, fixed at construction for the screen density at that time.
     */
    private float _thumbRadius;
    private float _lineHeight;

    private int _pressedThumb = THUMB_NONE;
    private boolean _notifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> _listener;

    public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
        super(context);

        _absoluteMin = absoluteMin;
        _absoluteMinValue = absoluteMin.doubleValue();
        _absoluteMaxValue = absoluteMax.doubleValue();

        _thumbRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
        _lineHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

        setFocusable(true);
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        _notifyWhileDragging = notifyWhileDragging;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        _listener = listener;
    }

    public void setSelectedMinValue(T value) {
        // Clamped to the current max. For a range of 0 to 100 with max at 50, setting min to 80
        // leaves min at 50, so the order of setter calls matters.
        _normalizedMin = Math.min(normalize(value), _normalizedMax);
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        // Clamped to the current min, the mirror of setSelectedMinValue.
        _normalizedMax = Math.max(normalize(value), _normalizedMin);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 200 px is used only when the parent sets no width limit; under AT_MOST the full offered
        // width is taken.
        int width = 200;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
            width = MeasureSpec.getSize(widthMeasureSpec);

        // Tall enough for one thumb plus vertical padding. For example, a 14 dp radius at density
        // 2 gives 56 px before padding.
        int height = (int) Math.ceil(_thumbRadius * 2) + getPaddingTop() + getPaddingBottom();
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
            height = MeasureSpec.getSize(heightMeasureSpec);
        else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float centerY = getHeight() / 2f;
        float minX = toScreen(_normalizedMin);
        float maxX = toScreen(_normalizedMax);

        _paint.setStyle(Paint.Style.FILL);

        // the whole range, then the selected part over it
        _paint.setColor(Color.GRAY);
        // Inset by one thumb radius inside the padding, so a thumb centred at either end still
        // fits within the view.
        canvas.drawRect(getPaddingLeft() + _thumbRadius, centerY - _lineHeight / 2, getWidth() - getPaddingRight() - _thumbRadius, centerY + _lineHeight / 2, _paint);

        _paint.setColor(Color.WHITE);
        canvas.drawRect(minX, centerY - _lineHeight / 2, maxX, centerY + _lineHeight / 2, _paint);

        // Thumbs are drawn last so they cover both bars. Where the thumbs overlap, the max thumb
        // is drawn over the min thumb.
        drawThumb(canvas, minX, centerY, _pressedThumb == THUMB_MIN);
        drawThumb(canvas, maxX, centerY, _pressedThumb == THUMB_MAX);
    }

    private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
        _paint.setColor(pressed ? Color.LTGRAY : Color.WHITE);
        canvas.drawCircle(x, y, _thumbRadius, _paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is chosen even for a touch far from both, so tapping the track
                // jumps that thumb to the touch.
                _pressedThumb = nearestThumb(event.getX());
                setPressed(true);
                // Stops a scrolling parent from taking over the gesture once a thumb is pressed.
                getParent().requestDisallowInterceptTouchEvent(true);
                trackTouch(event.getX());
                if (_notifyWhileDragging)
                    notifyListener();
                break;

            case MotionEvent.ACTION_MOVE:
                if (_pressedThumb != THUMB_NONE) {
                    trackTouch(event.getX());
                    if (_notifyWhileDragging)
                        notifyListener();
                }
                break;

            case MotionEvent.ACTION_UP:
                if (_pressedThumb != THUMB_NONE) {
                    trackTouch(event.getX());
                    // On release the listener is always told, even when notify while dragging is
                    // off. Cancel skips this and keeps the values where the last move left them.
                    notifyListener();
                }
                // falls through to end the drag

            case MotionEvent.ACTION_CANCEL:
                _pressedThumb = THUMB_NONE;
                setPressed(false);
                invalidate();
                break;

            default:
                break;
        }

        // Every event is consumed while the view is enabled, so the view keeps getting the rest of
        // the gesture.
        return true;
    }

    /**
     * The thumb nearest to x; when both sit on the same spot, the one that can still move that
     * way.
     */
    private int nearestThumb(float x) {
        float minDistance = Math.abs(x - toScreen(_normalizedMin));
        float maxDistance = Math.abs(x - toScreen(_normalizedMax));

        // Example: with both thumbs at x 100, a touch at 90 takes min, while a touch at 100 or 110
        // takes max.
        if (minDistance == maxDistance)
            return x < toScreen(_normalizedMin) ? THUMB_MIN : THUMB_MAX;

        return minDistance < maxDistance ? THUMB_MIN : THUMB_MAX;
    }

    private void trackTouch(float x) {
        double value = toNormalized(x);

        // A thumb dragged past the other stops there instead of swapping. With THUMB_NONE nothing
        // changes.
        if (_pressedThumb == THUMB_MIN)
            _normalizedMin = Math.min(value, _normalizedMax);
        else if (_pressedThumb == THUMB_MAX)
            _normalizedMax = Math.max(value, _normalizedMin);

        invalidate();
    }

    private void notifyListener() {
        if (_listener != null)
            _listener.onRangeSeekBarValuesChanged(this, toValue(_normalizedMin), toValue(_normalizedMax));
    }

    private double normalize(T value) {
        // An empty range maps every value to 0, avoiding the NaN that 0 / 0 would give.
        if (_absoluteMaxValue == _absoluteMinValue)
            return 0d;

        double normalized = (value.doubleValue() - _absoluteMinValue) / (_absoluteMaxValue - _absoluteMinValue);
        // Values outside the absolute range are clamped. For a range of 0 to 200, 50 gives 0.25
        // and 250 gives 1.
        return Math.min(1d, Math.max(0d, normalized));
    }

    /**
     * Turns a fraction of the range back into a value of the same type as the absolute minimum.
     */
    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        // Example: a range of 10 to 20 and a fraction of 0.34 give 13.4, returned as 13 for
        // Integer.
        double value = _absoluteMinValue + normalized * (_absoluteMaxValue - _absoluteMinValue);

        if (_absoluteMin instanceof Integer)
            return (T) Integer.valueOf((int) Math.round(value));
        if (_absoluteMin instanceof Long)
            return (T) Long.valueOf(Math.round(value));
        if (_absoluteMin instanceof Float)
            return (T) Float.valueOf((float) value);

        // Double gets the unrounded value.
        return (T) Double.valueOf(value);
    }

    private float toScreen(double normalized) {
        float start = getPaddingLeft() + _thumbRadius;
        // Usable width is the view width minus padding and one radius on each side. For 300 px
        // wide, no padding and a 28 px radius, fraction 0.5 maps to 28 + 0.5 * 244 = 150.
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * _thumbRadius;
        return (float) (start + normalized * width);
    }

    private double toNormalized(float x) {
        float start = getPaddingLeft() + _thumbRadius;
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * _thumbRadius;

        // Before layout the width is 0 or less, so every touch maps to 0 rather than dividing by
        // it.
        if (width <= 0)
            return 0d;

        // Touches beyond either end clamp to 0 or 1.
        return Math.min(1d, Math.max(0d, (x - start) / width));
    }

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }
}
