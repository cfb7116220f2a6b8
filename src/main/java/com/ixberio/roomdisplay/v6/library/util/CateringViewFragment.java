/*
 * Runs a catering order panel inside a parent calendar fragment, where four +/- button pairs
 * change one counter per catering choice and a text field takes a free-form special request.
 * onCreateView inflates the layout and finds the submit and cancel buttons. onActivityCreated then
 * reads the text scale and translated hint from preferences and finds the rest of the views before
 * wiring listeners, so it depends on the view created earlier. Each counter lives both as an int
 * field and as the text of its amount TextView, and every change updates the field first and then
 * the text. Submit passes the displayed amounts and request text to the parent and asks it to
 * save, while cancel hides the panel and hands control back to the parent.
 */
package com.ixberio.roomdisplay.v6.library.util;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.SystemUtils;
import com.ixberio.roomdisplay.v4.library.utils.TranslationUtils;
import com.ixberio.roomdisplay.v6.library.R;
import com.ixberio.roomdisplay.v6.library.menu.calendar.Rd6CalendarEventFreeFragment;
import com.worxforus.android.ObscuredSharedPreferences;

public class CateringViewFragment extends Fragment
{

    /**
     * One counter per catering choice, starting at the int default of zero. Only increaseAmount
     * and reduceAmount change them while the panel is in use, and reduceAmount keeps them at zero
     * or above.
     */
    private int firstChoiceAmount;
    private int secondChoiceAmount;
    private int thirdChoiceAmount;
    private int fourthChoiceAmount;

    private Button _cateringFirstChoiceAdd;
    private Button _cateringSecondChoiceAdd;
    private Button _cateringThirdChoiceAdd;
    private Button _cateringFourthChoiceAdd;

    private Button _cateringFirstChoiceReduce;
    private Button _cateringSecondChoiceReduce;
    private Button _cateringThirdChoiceReduce;
    private Button _cateringFourthChoiceReduce;

    private TextView _cateringFirstChoiceAmount;
    private TextView _cateringSecondChoiceAmount;
    private TextView _cateringThirdChoiceAmount;
    private TextView _cateringFourthChoiceAmount;

    /**
     * Hint text for the special request field. It is resolved in onActivityCreated before
     * setupCateringOptionViews applies it, so that order must stay.
     */
    protected String cateringSpecialRequest;

    protected SharedPreferences _prefs;
    /**
     * Set to false by the submit handler through setCatering; nothing in this class reads it.
     */
    protected boolean _catering = false;
    protected TextView _submitCateringBtn, _cancelCateringBtn;
    protected boolean _defaultTranslation;
    protected View _view;
    /**
     * The enclosing fragment, cast in onActivityCreated. If this fragment is nested in any other
     * type, that cast throws ClassCastException.
     */
    protected Rd6CalendarEventFreeFragment _parent;
    /**
     * textScale comes from preferences and defaults to 1.0, which leaves the request field's font
     * size unchanged.
     */
    private float textScale, currentTextSize;
    private EditText _catering_special_request;

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState )
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container. Only submit and cancel are looked up here; the other views are found in
        // onActivityCreated.
        _view = inflater.inflate( R.layout.catering_fragment, container, false );

        _submitCateringBtn = _view.findViewById( R.id.catering_submit );
        _cancelCateringBtn = _view.findViewById( R.id.catering_cancel );


        return _view;
    }

    /**
     * Needs _view from onCreateView, plus textScale and cateringSpecialRequest from
     * onActivityCreated, so it must only be called after both have run.
     */
    private void setupCateringOptionViews()
    {


        _cateringFirstChoiceAmount = _view.findViewById( R.id.cateringFirstChoiceAmount );
        _cateringSecondChoiceAmount = _view.findViewById( R.id.cateringSecondChoiceAmount );
        _cateringThirdChoiceAmount = _view.findViewById( R.id.cateringThirdChoiceAmount );
        _cateringFourthChoiceAmount = _view.findViewById( R.id.cateringForthChoiceAmount );


        _catering_special_request = _view.findViewById( R.id.catering_special_request );
        // getTextSize returns pixels, while setTextSize with one argument takes scaled sp units.
        // The size is therefore applied in pixels, so it is simply the old size times textScale.
        currentTextSize = _catering_special_request.getTextSize();
        // Example: a 20 px field with textScale 1.5 becomes 30 px.
        _catering_special_request.setTextSize( TypedValue.COMPLEX_UNIT_PX, currentTextSize * textScale );

        // The displays start at "0" to match the counters' zero, so the first add on a choice
        // shows "1".
        _cateringFirstChoiceAmount.setText( "0" );
        _cateringSecondChoiceAmount.setText( "0" );
        _cateringThirdChoiceAmount.setText( "0" );
        _cateringFourthChoiceAmount.setText( "0" );


        _catering_special_request.setHint( cateringSpecialRequest );

        // The add and reduce buttons are only found here, so setupButtons must run after this
        // method or it dereferences null fields.
        _cateringFirstChoiceAdd = _view.findViewById( R.id.cateringFirstChoiceAdd );
        _cateringSecondChoiceAdd = _view.findViewById( R.id.cateringSecondChoiceAdd );
        _cateringThirdChoiceAdd = _view.findViewById( R.id.cateringThirdChoiceAdd );
        _cateringFourthChoiceAdd = _view.findViewById( R.id.cateringFourthChoiceAdd );

        _cateringFirstChoiceReduce = _view.findViewById( R.id.cateringFirstChoiceReduce );
        _cateringSecondChoiceReduce = _view.findViewById( R.id.cateringSecondChoiceReduce );
        _cateringThirdChoiceReduce = _view.findViewById( R.id.cateringThirdChoiceReduce );
        _cateringFourthChoiceReduce = _view.findViewById( R.id.cateringFourthChoiceReduce );
    }

    /**
     * Each listener passes a 1-based choice number (1 to 4) that must match the branches in
     * increaseAmount and reduceAmount. A number outside that range would make the click do
     * nothing.
     */
    public void setupButtons()
    {

        _cateringFirstChoiceAdd.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                increaseAmount( 1 );
            }

        } );

        _cateringSecondChoiceAdd.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                increaseAmount( 2 );
            }

        } );

        _cateringThirdChoiceAdd.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                increaseAmount( 3 );
            }

        } );

        _cateringFourthChoiceAdd.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                increaseAmount( 4 );
            }

        } );

        _cateringFirstChoiceReduce.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                reduceAmount( 1 );
            }

        } );

        _cateringSecondChoiceReduce.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                reduceAmount( 2 );
            }

        } );

        _cateringThirdChoiceReduce.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                reduceAmount( 3 );
            }

        } );

        _cateringFourthChoiceReduce.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                reduceAmount( 4 );
            }

        } );

    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );
        // getParentFragment returns the fragment that hosts this one as a child, which the submit
        // and cancel handlers call back into.
        _parent = ( Rd6CalendarEventFreeFragment ) getParentFragment();
        // Preferences are wrapped in ObscuredSharedPreferences and read through PreferenceWrapper
        // with defaults, so missing keys give 1.0 for scale and true for default translation.
        _prefs = new ObscuredSharedPreferences( getActivity().getApplicationContext(),
                PreferenceManager.getDefaultSharedPreferences( getActivity().getApplicationContext() ) );
        textScale = PreferenceWrapper.getFloat( _prefs, getString( com.ixberio.v4.library.R.string.config_v4_textscale ), 1.0F );
        _defaultTranslation = PreferenceWrapper.getBoolean( _prefs, getString( com.ixberio.v4.library.R.string.config_v4_translation_default ), true );

        // The hint is looked up by translation key, falling back to the bundled string resource;
        // _defaultTranslation is passed so the helper can choose between the two.
        cateringSpecialRequest = TranslationUtils.getString( _prefs, "field_ut_text_7_20", getString( com.ixberio.v4.library.R.string.catering_special_request ), _defaultTranslation );

        // Views must be found before listeners are attached, so this order cannot be swapped.
        setupCateringOptionViews();

        setupButtons();
        setupclick();

    }


    @SuppressWarnings( "UnusedAssignment" )
    public void setupclick()
    {
        _submitCateringBtn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                _submitCateringBtn.setEnabled( false ); // Let's prevent crazy clicking and allowing multiple saves....
                _parent.disableInput();
                setCatering( false );
                _view.setVisibility( View.GONE );
                // The amounts are read back from the TextViews as strings rather than from the int
                // fields. Both hold the same number, because each change sets the field and then
                // writes its text.
                _parent.setCateringOrder( String.valueOf( _cateringFirstChoiceAmount.getText() ), String.valueOf( _cateringSecondChoiceAmount.getText() ), String.valueOf( _cateringThirdChoiceAmount.getText() ), String.valueOf( _cateringFourthChoiceAmount.getText() ), String.valueOf( _catering_special_request.getText() ) );
                // setCateringOrder runs before saveMeeting(true), so the parent already holds the
                // order when the save starts.
                _parent.saveMeeting(true);

            }
        } );

        _cancelCateringBtn.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                // Cancel leaves the counters and request text as they are. It only hides the panel
                // and restores the parent's save button and edit fields before the parent reloads.
                SystemUtils.hideKeyboard(getActivity());
                _view.setVisibility(View.GONE);
                _parent.enableSaveButton();
                _parent.visibleEditTexts();
                _parent.reloadCalenderEventFreeFragment();
            }
        } );

    }

    public void setCatering( boolean catering )
    {
        _catering = catering;
    }

    /**
     * Only choices 1 to 4 do anything; any other value is ignored. There is no upper limit.
     * Example: with the second counter at 2, increaseAmount(2) sets it to 3 and shows "3".
     */
    public void increaseAmount( int choice )
    {

        if ( choice == 1 )
        {
            // Increase the 1st catering criteria
            setFirstChoiceAmount( getFirstChoiceAmount() + 1 );
            _cateringFirstChoiceAmount.setText( "" + getFirstChoiceAmount() );
        }
        else if ( choice == 2 )
        {
            // Increase the 2nd catering criteria
            setSecondChoiceAmount( getSecondChoiceAmount() + 1 );
            _cateringSecondChoiceAmount.setText( "" + getSecondChoiceAmount() );
        }
        else if ( choice == 3 )
        {
            // Increase the 3rd catering criteria
            setThirdChoiceAmount( getThirdChoiceAmount() + 1 );
            _cateringThirdChoiceAmount.setText( "" + getThirdChoiceAmount() );
        }
        else if ( choice == 4 )
        {


            // Increase the 4th catering criteria
            setFourthChoiceAmount( getFourthChoiceAmount() + 1 );
            _cateringFourthChoiceAmount.setText( "" + getFourthChoiceAmount() );
        }
    }

    /**
     * A counter already at zero is left unchanged, so the display never goes negative. Example:
     * reduceAmount(1) at 0 does nothing, and at 3 it gives 2.
     */
    public void reduceAmount( int choice )
    {

        if ( choice == 1 )
        {
            if ( getFirstChoiceAmount() > 0 )
            {
                // Reduce the 1st catering criteria
                setFirstChoiceAmount( getFirstChoiceAmount() - 1 );
                _cateringFirstChoiceAmount.setText( "" + getFirstChoiceAmount() );

            }
        }
        else if ( choice == 2 )
        {
            if ( getSecondChoiceAmount() > 0 )
            {
                // Reduce the 2nd catering criteria
                setSecondChoiceAmount( getSecondChoiceAmount() - 1 );
                _cateringSecondChoiceAmount.setText( "" + getSecondChoiceAmount() );
            }
        }
        else if ( choice == 3 )
        {
            if ( getThirdChoiceAmount() > 0 )
            {
                // Reduce the 3rd catering criteria
                setThirdChoiceAmount( getThirdChoiceAmount() - 1 );
                _cateringThirdChoiceAmount.setText( "" + getThirdChoiceAmount() );
            }
        }
        else if ( choice == 4 )
        {
            if ( getFourthChoiceAmount() > 0 )
            {
                // Reduce the 4th catering criteria
                setFourthChoiceAmount( getFourthChoiceAmount() - 1 );
                _cateringFourthChoiceAmount.setText( "" + getFourthChoiceAmount() );

            }
        }
    }

    public int getFirstChoiceAmount()
    {
        return firstChoiceAmount;
    }

    public void setFirstChoiceAmount( int firstChoiceAmount )
    {
        this.firstChoiceAmount = firstChoiceAmount;
    }

    public int getSecondChoiceAmount()
    {
        return secondChoiceAmount;
    }

    public void setSecondChoiceAmount( int secondChoiceAmount )
    {
        this.secondChoiceAmount = secondChoiceAmount;
    }

    public int getThirdChoiceAmount()
    {
        return thirdChoiceAmount;
    }

    public void setThirdChoiceAmount( int thirdChoiceAmount )
    {
        this.thirdChoiceAmount = thirdChoiceAmount;
    }

    public int getFourthChoiceAmount()
    {
        return fourthChoiceAmount;
    }

    public void setFourthChoiceAmount( int fourthChoiceAmount )
    {
        this.fourthChoiceAmount = fourthChoiceAmount;
    }
}
