/*
 * Custom view that draws a centered title, then one page of single-line entries below it, and,
 * when nextButtonActivated is set, a down arrow that pages through them on click. Sizes come from
 * theme attributes or dp defaults in setUp, and each line is centered and cut with an ellipsis to
 * fit the canvas width. index_pos marks the first entry of the page. onDraw moves showing forward
 * past each line it draws and counts the line slots in max_lines. renderNextPage reads both of
 * those, so paging depends on the latest draw. loadEvents replaces the entries and returns to the
 * first page.
 */
package com.ixberio.roomdisplay.v6.library.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.CalendarUtils;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.roomdisplay.v4.library.utils.TranslationUtils;
import com.ixberio.roomdisplay.v6.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.ArrayList;
import java.util.Date;

public class UpcomingMeetingView extends View {
    
  /**
   * Read from the theme; it decides whether clicks page, whether the view is clickable, and
   * whether onDraw reserves bottom space and draws the arrow.
   */
  private boolean nextButtonActivated = false;

    private Paint      paint;
    private float mDefaultFontHeight = 18f;
    private float mDefaultTitleFontHeight = 24f;
    private String mText = "Upcoming";
    private float mFontHeight;
    private float mTitleFontHeight;
    private float width = 0;
    private float height = 0;
    private int index_pos = 0;//where to start printing text from
    /**
     * Index of the next entry to draw; onDraw resets it to index_pos and increments it per drawn
     * line, so after a draw it points just past the page.
     */
    private int showing = 0;
    /**
     * Number of line slots that fit in the last onDraw, counted even when the list ran out first,
     * so it reflects space rather than entries drawn.
     */
    private int max_lines = 0;
    private float mInsidePixelPadding;
    /**
     * Width of the widest letter A–Z or a–z at body size, used to estimate how many characters to
     * drop when truncating.
     */
    private float biggest_character = 0;
    private Bitmap arrowBitmap;
    private ArrayList<String> numberList = new ArrayList<String>();
    
    /**
     * Always attached, but it pages only when nextButtonActivated is true.
     */
    private OnClickListener clickListener = new OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		if(nextButtonActivated)
    			renderNextPage();
    	}
    };
    
    public UpcomingMeetingView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        setUp(attrs);
    }

    public UpcomingMeetingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUp(attrs);
    }

    public UpcomingMeetingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(attrs);
    }
    
    public UpcomingMeetingView(Context context) {
        super(context);
        setUp(null);
    }
    
    /**
     * Loads all of the attributes from the XML theme file, and applies them.
     * @param attrs
     */
    private void loadSettings(AttributeSet attrs) {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.UpcomingMeetingTheme,
                0, 0);
        try {
            String title = a.getString(R.styleable.UpcomingMeetingTheme_titleText);
            if (title != null)
            	mText = title;
            
            nextButtonActivated = a.getBoolean(R.styleable.UpcomingMeetingTheme_nextButtonActivated, nextButtonActivated);

            Resources r = getResources();

            float fontHeight = a.getDimension(R.styleable.UpcomingMeetingTheme_textSize, 0);
            if (fontHeight == 0)
                mFontHeight =TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, mDefaultFontHeight, r.getDisplayMetrics());
            else
                mFontHeight = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_PX, fontHeight, r.getDisplayMetrics());
            
            float titleFontHeight = a.getDimension(R.styleable.UpcomingMeetingTheme_titleTextSize, 0);
            if (titleFontHeight == 0)
                mTitleFontHeight =TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, mDefaultTitleFontHeight, r.getDisplayMetrics());
            else
            	mTitleFontHeight = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_PX, titleFontHeight, r.getDisplayMetrics());
            
            float padding = a.getDimension(R.styleable.UpcomingMeetingTheme_insidePadding, 0);
            if (padding == 0)
                mInsidePixelPadding =TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());
            else
                mInsidePixelPadding = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_PX, padding, r.getDisplayMetrics());
        } finally {
            a.recycle();
        }
    }
    
    /**
     * When attrs is null, loadSettings is skipped and the size fields keep their initial values.
     */
    private void setUp(AttributeSet attrs) {
    	if (attrs != null)
    		loadSettings(attrs);

        // Set up a default Paint object
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // Body size is the default; onDraw switches to the title size for the title and back
        // again.
        paint.setTextSize(mFontHeight);
        paint.setStyle(Paint.Style.FILL);
        GoGetActivity ga = null;
        if (getContext() instanceof GoGetActivity)
                   ga = (GoGetActivity) getContext();
        if (ga!= null)
        	paint.setTypeface(ga.getFont());

        arrowBitmap = BitmapFactory.decodeResource(getResources() , R.drawable.ic_keyboard_arrow_down_black_48dp);
        
        // setOnClickListener makes a view clickable, so setClickable must come after it for a
        // false nextButtonActivated to take effect.
        this.setOnClickListener(clickListener);
        this.setClickable(nextButtonActivated);
        
        // setZ exists only from API 21, hence the version guard.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        	this.setZ(20);
        
        // Seeds nine lines; i stays below 10, so each number gets a leading zero, e.g. "03".
        for(int i = 0; i < 7; i++){
        	String temp = String.format("16:00 - 17:30 Meeting %s %s",  (i > 9 ? Integer.toString(i) : "0" + Integer.toString(i)), ""); 
        	numberList.add(temp);
        }
        
        numberList.add(0, String.format("16:00 - 17:30 Näst Sämsta mötet"));
        // Inserted at index 0 after the previous line, so this one ends up first; its surrounding
        // spaces are removed by trim in onDraw.
        numberList.add(0, String.format("               16:00 - 17:30 Sämsta mötet                                                                                                    "));
        
        // Must run after the text size is set, because widths are measured with the current paint.
        findBiggestCharacter();
    }
    
    private void findBiggestCharacter(){
    	
    	for(int i = 0; i <= 25; i++){
        	biggest_character = Math.max(paint.measureText(Character.toString((char) (i + 'A'))), biggest_character);
    		biggest_character = Math.max(paint.measureText(Character.toString((char) (i + 'a'))), biggest_character);
    	}
    }
    
    
    @Override
    protected void onDraw(Canvas canvas) {

        float paintStartHeight = mFontHeight * 1.5f;
        float textHeight = 0;
        float arrowHeight = 0;
        
        if(nextButtonActivated)
        	arrowHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        
        float stopHeight = nextButtonActivated ? (mInsidePixelPadding * 2 + arrowHeight) : (mInsidePixelPadding);
        // Holds the horizontal center, used as the x anchor for centering each body line.
        float textBottom = (width / 2);
        
        // Height of the title band and baseline of the first body line; e.g. title 24px and
        // padding 8px give 64, with the title baseline at 64 - 24 - 8 = 32.
        float paintMaxHeight = (mTitleFontHeight * 2) + (mInsidePixelPadding * 2);
        showing = index_pos;
        max_lines = 0;

        // Draw the title centered at the top
        paint.setTextSize(mTitleFontHeight);
        // Receives the title's width, not a height, so the title can be centered.
        textHeight = paint.measureText(mText);
        
        canvas.drawText(mText, width / 2 - (textHeight / 2), paintMaxHeight - mTitleFontHeight - mInsidePixelPadding, paint);
        paint.setTextSize(mFontHeight);
        
        for (int line = 0; (paintMaxHeight + (line * paintStartHeight)) < (height - stopHeight); line++) {
            
        	// Counted before the empty check, so an empty list still reports the available slots.
        	max_lines++;
        	
        	if(numberList.size() == 0)
        		break;
        	
        	// Throws if index_pos is past the end of the list.
        	String temp = numberList.get(showing).trim();
        	textHeight = paint.measureText(temp);
        	int charPoint = 0;
        	
        	// Shorten the line with an ellipsis until it fits the canvas width
        	if(canvas.getWidth() < textHeight){
        		charPoint = temp.length() - 1;
        		String output = "";
        		
        		// First guess drops overflow / biggest_character characters; e.g. a 500px line on
        		// a 400px canvas with 20px letters drops 5. If this guess is 0 or below, the loop
        		// is skipped and the line is drawn uncut.
        		charPoint = charPoint - (int) ((textHeight - canvas.getWidth()) / biggest_character);
        		// Steps back one character at a time until text plus "..." fits or only one
        		// character remains.
        		while ( charPoint > 0 ){
        			output = temp.substring(0, charPoint);
        			String test = output + "...";
        			if(paint.measureText(test) < canvas.getWidth() || output.length() == 1){
        				temp = output.trim() + "...";
        				textHeight = paint.measureText(temp);
        				break;
        			}
        			charPoint--;
        		}
        	}

        	canvas.drawText(temp, textBottom - (textHeight / 2), (int) (paintMaxHeight + (line * paintStartHeight)), paint);

            showing++;
            
            // Stops at the list end, so a short page leaves its lower slots empty.
            if(showing >= numberList.size())
            	break;
        }
        
        if(nextButtonActivated)
        	canvas.drawBitmap(arrowBitmap, (width/2) - (arrowHeight / 2), height - (arrowHeight+ mInsidePixelPadding), paint);
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float xpad = (float)(getPaddingLeft() + getPaddingRight());
        float ypad = (float)(getPaddingTop() + getPaddingBottom());

        width = (float)w - xpad;
        height = (float)h - ypad;

    }
    
    /**
     * Example with 9 entries and 4 slots: page 0–3 leaves showing 4, so the next page is 4–7; then
     * 8 + 4 >= 9, so the page shifts back to 5–8; then showing equals 9 and the view wraps to 0.
     */
    private void renderNextPage(){
    	// Starts at the index after the last line drawn.
    	index_pos = showing;
    	
    	if(index_pos + max_lines >= numberList.size()){
        	if(showing == numberList.size()){
        		index_pos = 0;
        		showing = 0;
        	}
        	else {
            	index_pos = numberList.size() - max_lines;
            	showing = index_pos;
        	}
    	}
    	
    	// Only queues a redraw; showing is recomputed by that onDraw.
    	invalidate();
    }
    
  
    /**
     * Each event becomes its pretty time span, with the all-day label as fallback text, followed
     * by its title. An empty list leaves only the title drawn.
     */
    public void loadEvents(ArrayList<CalendarEvent> events){
        numberList.clear();
        index_pos = 0;

        for(CalendarEvent ce: events){

                ObscuredSharedPreferences prefs = new ObscuredSharedPreferences (getContext(), PreferenceManager.getDefaultSharedPreferences (getContext()));
                boolean doTranslate = PreferenceWrapper.getBoolean(prefs, getContext().getString(R.string.config_v4_translation_default), true);
                String prefix = String.format("%s %s", ClockUtil.getPrettyTimeSpan(getContext(), ce, CalendarUtils.dateToCalendar(new Date()), TranslationUtils.getString(prefs, "field_ut_text_46", getContext().getString(R.string.text_event_allday), doTranslate), false) , ce.getTitle());
                numberList.add(prefix);
        }
        // postInvalidate can be called from a non-UI thread, unlike invalidate.
        postInvalidate();
    }
}
