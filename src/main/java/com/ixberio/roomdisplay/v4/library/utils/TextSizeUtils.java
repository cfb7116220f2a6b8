/*
 * Rescales the text of a TextView or of every TextView inside a view tree by a factor, taken
 * either from a stored preference or from the caller. The public overloads store the factor in a
 * static field, then walk the tree recursively, and each TextView's current size is converted to
 * sp and multiplied by it. Because the current size is the base, each call compounds the previous
 * ones.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.v4.library.R;

public class TextSizeUtils {
	
	/**
	 * Scale factor shared by the recursive helpers; it is set at the start of each public call and
	 * read while that call walks the tree.
	 */
	private static float _textScale;

	/**
	 * Recurses through nested groups to any depth; children that are neither TextView nor
	 * ViewGroup are skipped.
	 */
	private static void processsViewGroup(ViewGroup root, int childrens) {
		
		for (int index = 0; index < childrens; index++) {
			View target = root.getChildAt(index);
			
			if (target instanceof TextView) {
				setCustomSize((TextView) target);
			
			} else if (target instanceof ViewGroup) {
				setCustomSize((ViewGroup) target);
			}
		}
	}
	
	private static void setCustomSize(TextView textview) {
		Object tag = textview.getTag();

		// views tagged with "sizeignore" keep their size
		if ((tag instanceof String)) {
			if (((String)tag).contains("sizeignore")) return;
			
			// At 21 sp and a scale of 1.5 the new size is 31.5 sp; running the same scaling twice
			// gives 47.25 sp.
			textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, getCorrectSize(textview) * _textScale);
			
		} else
			textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, getCorrectSize(textview) * _textScale);
	}
	
	public static void setCustomSize(View rootView, SharedPreferences sharedPrefs, Context context) {
		
		// A missing preference gives a factor of 1, which keeps every size as it is.
		_textScale = PreferenceWrapper.getFloat(sharedPrefs, context.getString(R.string.config_v4_textscale), 1);
		
		if (rootView instanceof ViewGroup)
			setCustomSize((ViewGroup)rootView);
		
		else if (rootView instanceof TextView)
			setCustomSize((TextView)rootView);
		
	}
	
	public static void setCustomSize(View rootView, float textScale, Context context) {
		
		_textScale = textScale;
		
		if (rootView instanceof ViewGroup)
			setCustomSize((ViewGroup)rootView);
		
		else if (rootView instanceof TextView)
			setCustomSize((TextView)rootView);
		
	}
	
	private static void setCustomSize(ViewGroup rootView) {
		
		final int childrens = rootView.getChildCount();
		
		processsViewGroup(rootView, childrens);
	}
	
	private static float getCorrectSize(TextView textview) {
		// Converts pixels back to sp by dividing by the scaled density, which includes the font
		// scale, e.g. 42 px at density 2.0 and font scale 1 gives 21.
		return textview.getTextSize() / textview.getContext().getResources().getDisplayMetrics().scaledDensity;
	}
	
}
