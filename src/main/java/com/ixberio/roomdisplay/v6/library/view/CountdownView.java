/*
 * Shows a minute countdown as a number drawn over a rotate-arrow icon. setUp casts the context to
 * MainV4Activity and registers the view with the activity's clock and event observables. Each
 * notification runs updateCounter, which picks the target time, sets the text and visibility, and
 * posts a redraw. onDraw scales the text from the icon, and the icon is sized to the view height
 * in loadBitmap.
 */
package com.ixberio.roomdisplay.v6.library.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.utils.CalendarUtils;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.roomdisplay.v6.library.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

public class CountdownView extends View implements Observer {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float mDefaultFontHeight = 18f;
    private float mDefaultTitleFontHeight = 24f;

    /**
     * Set only when attributes are passed in; the one-argument constructor leaves it at 0.
     */
    private float mFontHeight;
    private float mTitleFontHeight;

    private float width = 0;
    private float height = 0;
    private Bitmap iconBitmap;
    private Bitmap scaledBitmap;

    /**
     * Text drawn in the centre; it reads "NA" until the first update sets it.
     */
    private String texten = "NA";

    /**
     * Host activity, taken from the context in setUp; updateCounter reads the clock and the event
     * list from it.
     */
    protected GoGetActivity _mainGoGet;

    public CountdownView(Context context) {
        super(context);
        setUp(null);
    }

    public CountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(attrs);
    }

    public CountdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp(attrs);
    }

    public CountdownView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setUp(attrs);
    }

    /**
     * The styled array is obtained and recycled, but the font size is a fixed 16 dp scaled by
     * density; at density 2 that is 32 px.
     */
    private void loadSettings(AttributeSet attrs) {
        // Load attributes
        final TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.UpcomingMeetingTheme, 0, 0);

        try {
            //Default text size is dependent on screen density
            mFontHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        } finally {
            a.recycle();
        }
    }

    private void setUp(AttributeSet attrs) {
        if (attrs != null) {
            loadSettings(attrs);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.setZ(2);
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

        setOnClickListener(clickListener);

        setClickable(false);

        // This second setZ call runs after the one above, so an elevation of 20 is what takes
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.setZ(20);
        }


        // The cast needs the context to be a MainV4Activity; any other context throws
        // ClassCastException and construction fails.
        this._mainGoGet = (MainV4Activity) getContext();
        ((IMainActivity) _mainGoGet).getClockObservable().addObserver(this);
        ((IMainActivity) _mainGoGet).getEventObservable().addObserver(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minh = getSuggestedMinimumHeight() + getPaddingTop() + getPaddingBottom();

        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);

        // Both sides are resolved from the height, NEVER less than 10 pixels
        height = Math.max(10, resolveSizeAndState(minh, heightMeasureSpec, 0) & View.MEASURED_SIZE_MASK);
        // The width is also resolved from minh against the height spec, so the view is square; an
        // exact height spec of 80 gives 80 by 80.
        width = Math.max(10, resolveSizeAndState(minh, heightMeasureSpec, 1) & View.MEASURED_SIZE_MASK);

        setMeasuredDimension((int) width, (int) height);

        if (scaledBitmap == null) {
            loadBitmap();
        }
    }

    /**
     * Converts the drawable to a bitmap and scales it to a square the full height of the view.
     */
    private void loadBitmap() {
        iconBitmap = drawableToBitmap(this.getResources().getDrawable(R.drawable.v6_rotate_right2));
        // The icon fills the full height; a height below 1 still gives a size of 1 pixel.
        scaledBitmap = Bitmap.createScaledBitmap(iconBitmap, Math.max(1, (int) height), Math.max(1, (int) height), false);

    }


    // Method to convert Drawable to Bitmap
    protected Bitmap drawableToBitmap(Drawable drawable) {
        // Check if the drawable is already a Bitmap
        if (drawable instanceof BitmapDrawable) {
            // createBitmap below throws IllegalArgumentException if the drawable has no intrinsic
            // size, since it reports -1 or 0.
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // Create a new Bitmap with the same width and height as the Drawable
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        // Create a Canvas backed by the new Bitmap
        Canvas canvas = new Canvas(bitmap);

        // Set the bounds of the Drawable to match the Bitmap
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

        // Draw the Drawable onto the Canvas
        drawable.draw(canvas);

        // Return the resulting Bitmap
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(1);

        canvas.drawBitmap(scaledBitmap, (width / 2) - scaledBitmap.getWidth() / 2, (height / 2) - scaledBitmap.getHeight() / 2, paint);

        // Text size is a quarter of the icon height; an 80 px icon gives 20 px text.
        int textHeight = scaledBitmap.getHeight() / 4;
        paint.setTextSize(textHeight);
        // The measured text width centres the text horizontally. The baseline sits textHeight/3
        // below the centre, which is 6 px for 20 px text with integer division, so the digits sit
        // roughly mid-height.
        canvas.drawText(texten, (width / 2) - paint.measureText(texten) / 2, (height / 2) + (textHeight / 3), paint);


    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float hPadding = getPaddingLeft() + getPaddingRight();
        float vPadding = getPaddingTop() + getPaddingBottom();

        width = w - hPadding;
        height = h - vPadding;
        loadBitmap();
    }

    private CountdownView.OnClickListener clickListener = new CountdownView.OnClickListener() {

        @Override
        public void onClick(View v) {
        }
    };

    /**
     * The countdown target is the first listed event when no event is current. Otherwise it is the
     * current event's end if it is running, or its begin if it is not.
     */
    public void updateCounter() {

        Date c = _mainGoGet.getClock();

        long diff;
        // The current event comes from a second cast of the context, so this also needs a
        // MainV4Activity.
        CalendarEvent currentEvent = ((MainV4Activity) getContext()).getCurrentEvent();
        if (currentEvent == null) {
            if (!_mainGoGet.getEventList().isEmpty()) {
                diff = ClockUtil.getTimeLeft(c, _mainGoGet.getEventList().get(0).getBegin());
            } else {
                diff = 0;
            }
            // With no current event the countdown to the next meeting is shown within 60 minutes;
            // with no upcoming meetings the view is hidden.
            if (diff > 60) {
                this.setVisibility(View.GONE);
            } else {
                texten = Long.toString(diff);
                this.setVisibility(View.VISIBLE);
            }
            // This check runs after the branch above, which shows "0" when the list is empty;
            // running it later hides the view in that case.
            if (_mainGoGet.getEventList().isEmpty()) {
                this.setVisibility(View.GONE);
            }

        } else {
            Date tid = currentEvent.getBegin();
            // When CalendarUtils.isCurrent reports the event as running at c, the countdown
            // targets its end instead of its begin.
            if (CalendarUtils.isCurrent(currentEvent, c)) {
                tid = currentEvent.getEnd();
            }
            int num = ClockUtil.getTimeLeft(c, tid);
            // A value of 0 or less leaves the previous text in place. 42 shows "42" and 75 shows
            // ">60".
            if (num > 0) {
                if (num > 60) {
                    texten = ">60";
                } else {
                    texten = num + "";
                }
            }

            this.setVisibility(View.VISIBLE);
        }
        // postInvalidate queues the redraw on the UI thread, so it works whichever thread notifies
        // the observers.
        postInvalidate();
    }

    /**
     * list.get(0) throws IndexOutOfBoundsException on an empty list; visibility is not changed
     * here.
     */
    public void timeToNextMeeting(Date c, ArrayList<CalendarEvent> list) {
        texten = Integer.toString(ClockUtil.getTimeLeft(c, list.get(0).getBegin()));
        postInvalidate();
    }

    /**
     * Called by both the clock and event observables; the argument is ignored. Any exception is
     * logged through InformationHandler instead of reaching the notifier.
     */
    @Override
    public void update(Observable observable, Object o) {
        try {
            _mainGoGet.addLog("CountdownView: update");
            updateCounter();
        } catch (Exception e) {
            InformationHandler.logException(_mainGoGet, "CountdownView", "update", e);
        }


    }
}
