/*
 * Applies custom typefaces from a map keyed "normal", "bold" and "light" by walking a view tree.
 * The public method recurses through ViewGroups and hands each TextView, subclasses such as
 * buttons included, to the private overload, which picks the key from the view's tag.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;

public class FontUtils {

    /**
     * Sets the app's fonts on every TextView under rootView: a String tag containing "bold" or
     * "light" picks that font, any other view gets "normal". A font that is not loaded is skipped.
     */
    public static void setCustomFont(View rootView, Map<String, Typeface> fonts) {
        if (rootView == null || fonts == null)
            return;

        if (rootView instanceof TextView) {
            setCustomFont((TextView) rootView, fonts);

        } else if (rootView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) rootView;

            // Recursion reaches nested groups at any depth; views that are neither TextView nor
            // ViewGroup are left as they are.
            for (int index = 0; index < group.getChildCount(); index++)
                setCustomFont(group.getChildAt(index), fonts);
        }
    }

    private static void setCustomFont(TextView textview, Map<String, Typeface> fonts) {
        Object tag = textview.getTag();
        String type = "normal";

        if (tag instanceof String) {
            // "bold" is tested first, so a tag such as "bold light" picks bold.
            if (((String) tag).contains("bold"))
                type = "bold";
            else if (((String) tag).contains("light"))
                type = "light";
        }

        Typeface font = fonts.get(type);

        if (font != null)
            textview.setTypeface(font);
    }
}
