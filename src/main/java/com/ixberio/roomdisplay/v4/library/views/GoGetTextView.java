/*
 * A TextView that restyles itself in its constructors from stored preferences and its tag string:
 * it chooses a typeface, may replace its text with a stored translation, and scales its text size.
 * The preferences object and the three typefaces are static and shared by every instance. The
 * preferences are created by the first construction, and the typefaces are reloaded from the
 * GoGetActivity font map by each instance built in such an activity. Only the constructors that
 * take attributes apply translation and size; the single-argument one sets the font only. Each
 * step swallows its own errors, leaving the plain TextView defaults.
 */
package com.ixberio.roomdisplay.v4.library.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.Map;

public class GoGetTextView extends TextView
{
    /**
     * Value of the translation XML attribute, used as the preference key for replacement text.
     */
    private String _translation;

    private static Typeface _normal;
    private static Typeface _bold;
    private static Typeface _light;

    private GoGetActivity _main;
    private Context _context;

    /**
     * Created from whichever context first builds one of these views, then reused by all of them.
     */
    private static SharedPreferences _prefs;

    public GoGetTextView(Context context)
    {
        super(context);

        if(_prefs == null)
        {
            _prefs = new ObscuredSharedPreferences(context, PreferenceManager.getDefaultSharedPreferences(context));
        }

        _context = context;

        if(context instanceof GoGetActivity)
        {
            _main = (GoGetActivity)context;

            Map<String, Typeface> fonts = _main.getFonts();

            _normal = fonts.get("normal");
            _bold = fonts.get("bold");
            _light = fonts.get("light");

            doFont();
        }
    }

    public GoGetTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        _context = context;

        if(_prefs == null)
        {
            _prefs = new ObscuredSharedPreferences(context, PreferenceManager.getDefaultSharedPreferences(context));
        }

        setAttrs(attrs);

        if(context instanceof GoGetActivity)
        {
            _main = (GoGetActivity)context;

            Map<String, Typeface> fonts = _main.getFonts();

            _normal = fonts.get("normal");
            _bold = fonts.get("bold");
            _light = fonts.get("light");

            doFont();
        }

        doTranslation();
        doSize();
    }

    public GoGetTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        _context = context;

        if(_prefs == null)
        {
            _prefs = new ObscuredSharedPreferences(context, PreferenceManager.getDefaultSharedPreferences(context));
        }

        setAttrs(attrs);

        if(context instanceof GoGetActivity)
        {
            _main = (GoGetActivity) context;

            Map<String, Typeface> fonts = _main.getFonts();

            _normal = fonts.get("normal");
            _bold = fonts.get("bold");
            _light = fonts.get("light");

            doFont();
        }

        doTranslation();
        doSize();
    }

    public String getTranslation()
    {
        return _translation;
    }

    /**
     * Reads only the translation attribute; a missing attribute leaves _translation null, and any
     * failure is ignored.
     */
    private void setAttrs(AttributeSet attrs)
    {
        try
        {
            TypedArray a = _context.obtainStyledAttributes(attrs,
                    R.styleable.GoGetTextView, 0, 0);

            try
            {
                _translation = a.getString(R.styleable.GoGetTextView_translation);
            }
            finally
            {
                a.recycle();
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Replaces the text only when the default-translation preference is false, the tag lacks
     * "transignore" and a translation key was given. The string stored under that key is used only
     * if it is not empty.
     */
    private void doTranslation()
    {
        try
        {
            Object tag = getTag();
            String label = getTranslation();
            boolean allow = true;

            if (tag instanceof String)
            {
                if (((String) tag).contains("transignore"))
                {
                    allow = false;
                }
            }

            boolean defaults = PreferenceWrapper.getBoolean(_prefs, _context.getString(R.string.config_v4_translation_default), true);

            if (!defaults && allow && label instanceof String)
            {
                String translation = PreferenceWrapper.getString(_prefs, (String) label, "");

                if (!translation.equals(""))
                {
                    setText(translation);
                }
            }
        }
        catch(Exception ex)
        {

        }
    }

    /**
     * Multiplies the current size in sp by the stored text scale, which is 1 when unset, unless
     * the tag contains "sizeignore". Example: 16sp with scale 1.25 becomes 20sp. It is called once
     * per construction, so the scale is applied once to the XML size.
     */
    private void doSize()
    {
        try
        {
            float size = PreferenceWrapper.getFloat(_prefs, _context.getString(R.string.config_v4_textscale), 1f);
            boolean allow = true;

            Object tag = getTag();

            if (tag instanceof String)
            {
                if (((String) tag).contains("sizeignore"))
                {
                    allow = false;
                }
            }

            if (allow)
            {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, (getCorrectSize() * size));
            }
        }
        catch(Exception ex)
        {

        }
    }

    /**
     * Converts the current pixel size back to an sp value by dividing by the scaled density, which
     * includes the font scale.
     */
    private float getCorrectSize()
    {
        DisplayMetrics displayMetrics = _context.getResources().getDisplayMetrics();
        return getTextSize() / displayMetrics.scaledDensity;
    }

    /**
     * With the default-font preference off, the tag selects the activity's bold or light typeface,
     * else the normal one. With it on, system defaults are used and "light" maps to the regular
     * default. "bold" is checked first, so a tag containing both words gets bold.
     */
    private void doFont()
    {
        try
        {
            if(!PreferenceWrapper.getBoolean(_prefs, _context.getString(R.string.config_v4_defaultfont), false))
            {
                Object tag = getTag();

                if (tag instanceof String)
                {
                    if (((String) tag).contains("bold"))
                    {
                        setTypeface(_bold);
                        return;
                    }
                    else if (((String) tag).contains("light"))
                    {
                        setTypeface(_light);
                        return;
                    }
                }

                setTypeface(_normal);
            }
            else
            {
                Object tag = getTag();

                if (tag instanceof String)
                {
                    if (((String) tag).contains("bold"))
                    {
                        setTypeface(Typeface.DEFAULT_BOLD);
                        return;
                    }
                    else if (((String) tag).contains("light"))
                    {
                        setTypeface(Typeface.DEFAULT);
                        return;
                    }
                }

                setTypeface(Typeface.DEFAULT);
            }
        }
        catch(Exception ex)
        {

        }
    }
}
