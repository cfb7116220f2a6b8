/*
 * Manages a bar of three back buttons for the main activity, one per level: 0 is the top level, 1
 * is a fragment shown at the second level, and 2 is a stack of contextual fragments or actions.
 * showBackButton records what a level undoes and wires its button to call the activity's
 * hideBackButton with that level. hideBackButton unwinds the given level and every deeper one,
 * then notifies the weakly held hide callbacks. The second button doubles as a booking button
 * through two green variants, each of which changes which of its three child views is visible.
 */
package com.ixberio.roomdisplay.v4.library.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.main.MainV4Activity;
import com.ixberio.roomdisplay.v4.library.utils.FragmentUtil;
import com.ixberio.roomdisplay.v4.library.utils.SystemUtils;
import com.ixberio.roomdisplay.v4.library.views.interfaces.IHideViewAction;
import com.ixberio.v4.library.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MenuButtons extends LinearLayout {
	/**
	 * Held weakly so that a registered listener, such as a popup, is not kept alive by this bar;
	 * cleared entries are pruned on each hideBackButton call.
	 */
	protected ArrayList<WeakReference<IHideViewAction>> _hideCallbacks;
	public static interface IMenuButtonAction{void run();}
	protected GoGetActivity _main;
	protected View _backLevel0View;
	protected View _backLevel1View;
	protected View _backLevel2View;
	protected TextView _backLevel2TextView;
	private SharedPreferences _prefs;
	
	protected Fragment _backLevel0;
	protected Fragment _backLevel1;
	protected Fragment _backLevel2;
	/**
	 * Contextual-level entries, newest first. When an entry's action is null its fragment is
	 * removed; otherwise the action runs instead.
	 */
	protected ArrayList<Pair<Fragment,IMenuButtonAction>> _actionList;
	protected IMenuButtonAction _backLevel2Action;
	
	public MenuButtons(Context context) {
		this(context,null);
	}

	public MenuButtons(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}
	
	public MenuButtons(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs,defaultStyle);
		_hideCallbacks = new ArrayList<>();
		init(attrs);
	}
	
	/**
	 * The context must be a MainV4Activity, or the cast throws. The id getters are overridable and
	 * are called here from the constructor, so an override must not rely on subclass fields, which
	 * are not yet initialized at that point.
	 */
	protected void init(AttributeSet attrs) {
		_main = (MainV4Activity) getContext();
		inflate(getContext(), R.layout.v4_menu_buttons, this);
		_backLevel0View = findViewById(getFirstButtonView());
		_backLevel1View = findViewById(getSecondButtonView());
		_backLevel2View = findViewById(getThirdButtonView());
		_backLevel2TextView = (TextView) findViewById(getThirdButtonTextView());
        _actionList = new ArrayList<Pair<Fragment, IMenuButtonAction>>();
	}
	
	private void loadSettings() {
		_backLevel0View = findViewById(getFirstButtonView());
		_backLevel1View = findViewById(getSecondButtonView());
		_backLevel2View = findViewById(getThirdButtonView());
		_backLevel2TextView = (TextView) findViewById(getThirdButtonTextView());
	}
	
	/**
	 * Turns the second button into the green button that opens the booking view.
	 */
	public void showBookOtherButton() {
		try {
			findViewById(getSecondButtonView()).setBackgroundResource(R.color.v4_color_green);
			findViewById(getSecondButtonFirstView()).setVisibility(View.INVISIBLE);
			findViewById(getSecondButtonSecondView()).setVisibility(View.VISIBLE);
			findViewById(getSecondButtonThirdView()).setVisibility(View.INVISIBLE);
			// Replaces the back-level-1 listener, so a later showBackButton(1, ...) call is needed
			// to restore the back behavior.
			findViewById(getSecondButtonView()).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((IMainActivity)_main).showBook();
				}
			});
		} catch (Exception e) {
			InformationHandler.logException(_main, "MenuButtons", "showBookOtherButton", e);
		}
	}
	
	/**
	 * Shows the third variant of the green second button.
	 */
	public void showBookOtherBackButton() {
		try
		{
			findViewById(getSecondButtonView()).setBackgroundResource(R.color.v4_color_green);
			findViewById(getSecondButtonFirstView()).setVisibility(View.INVISIBLE);
			findViewById(getSecondButtonSecondView()).setVisibility(View.INVISIBLE);
			findViewById(getSecondButtonThirdView()).setVisibility(View.VISIBLE);
		}catch(Exception e)
		{
			InformationHandler.logException(_main, "MenuButtons", "showBookOtherBackButton", e);
		}
	}
	
	/**
	 * Function that gets called to show one of the back buttons.
	 * 
	 * @param backLevel // 0 - first level, 1 - second level, 2 - contextual level
	 */
	public void showBackButton(int backLevel, Fragment backFragment, String backText,final IMenuButtonAction backLevel2Action){
		// Levels other than 0, 1 and 2 are ignored.
		if (backLevel == 0){
			_backLevel0 = backFragment;
			_backLevel0View.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					((IMainActivity) _main).hideBackButton(0);
				}
			});
			_backLevel0View.setVisibility(View.VISIBLE);
		}
		else if (backLevel == 1) {
			_backLevel1 = backFragment;
			_backLevel1View.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					((IMainActivity) _main).hideBackButton(1);
				}
			});

			// Restores the gray look and the first child variant, which undoes either green
			// booking variant.
			_backLevel1View.setBackgroundResource(R.color.v4_color_gray);
			findViewById(getSecondButtonFirstView()).setVisibility(View.VISIBLE);
			findViewById(getSecondButtonSecondView()).setVisibility(View.INVISIBLE);
			findViewById(getSecondButtonThirdView()).setVisibility(View.INVISIBLE);
			_backLevel1View.setVisibility(View.VISIBLE);
		}
		else if (backLevel == 2) {
			// Inserted at the front so hideBackButton handles the newest entry first. For example,
			// pushing fragment A with no action and then fragment B with action X gives [(B, X),
			// (A, null)], so X runs and then A is removed.
			_actionList.add(0,new Pair<Fragment,IMenuButtonAction>(backFragment, backLevel2Action));
			_backLevel2View.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					((IMainActivity) _main).hideBackButton(2);
				}
			});
			// backText must not be null; an empty string keeps the label set by an earlier call.
			if (!backText.equals("")){
				_backLevel2TextView.setText(backText);
			}
			
			_backLevel2View.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Both shorter overloads end in the four-argument form, with an empty label and no action.
	 */
	public void showBackButton(int backLevel, Fragment backFragment){
		showBackButton(backLevel,backFragment,"");
	}
	
	public void showBackButton(int backLevel, Fragment backFragment, String backText){
		showBackButton(backLevel,backFragment,backText,null);
	}
	
	/**
	 * Function that gets called once the back button has been pressed.
	 * @param backLevel - 0 - first level, 1 - second level, 2 - contectual level
	 */
	public void hideBackButton(final int backLevel){
		SystemUtils.hideKeyboard(_main);
        try{
			// Deeper levels are unwound as well: hideBackButton(1) also clears the contextual
			// stack, and hideBackButton(0) clears levels 2 and 1 before hiding the menu.
			if (backLevel <= 2 && _actionList.size()>0){
				_backLevel2View.setOnClickListener(null);
				_backLevel2View.setVisibility(View.INVISIBLE);
				for (Pair<Fragment,IMenuButtonAction> pair: _actionList)
				{
					if(pair.second==null) {
						FragmentUtil.removeFragment(_main, pair.first, R.anim.v4_slide_out_left);
					}
					else{
						pair.second.run();
					}
				}
				// Emptied after the loop so each entry is handled once and the next level-2 call
				// starts a fresh stack.
				_actionList.clear();
			}
			// Only the stored level-1 fragment is removed here. The level-0 fragment serves only
			// as the non-null check for the branch below.
			if (backLevel <= 1 && _backLevel1 != null){
				_backLevel1View.setOnClickListener(null);
				_backLevel1View.setVisibility(View.INVISIBLE);
				FragmentUtil.removeFragment(_main, _backLevel1, R.anim.v4_slide_out_right);
			}
			// Level 0 removes no fragment itself; it triggers the clock observable and asks the
			// activity to hide the whole menu.
			if (backLevel == 0 && _backLevel0 != null){
				((IMainActivity) _main).triggerClockObservable("MenuButton: hideBackButton");
				_backLevel0View.setOnClickListener(null);
				_backLevel0View.setVisibility(View.INVISIBLE);
				((IMainActivity) _main).hideMenu(true);
			}

            // Dead references are collected in a separate list and removed after the loop, because
            // removing them from _hideCallbacks during the iteration would throw
            // ConcurrentModificationException.
            List<WeakReference<IHideViewAction>> tmpList = new ArrayList<>();
            for(WeakReference<IHideViewAction> item : _hideCallbacks){
                if(item.get() != null){
                    item.get().onViewHideAction();
                }else{
                    tmpList.add(item);
                }
            }
            _hideCallbacks.removeAll(tmpList);

        }
		catch (Exception e)
		{
            // A failure skips the remaining steps, including the hide callbacks, and is only
            // logged.
            _main.addLog(e);
        }

	}
	
	/**
	 * Hides the three buttons and drops their listeners, but keeps the stored fragments and the
	 * contextual stack.
	 */
	public void hideAllButtons()
	{
		_backLevel0View.setOnClickListener(null);
		_backLevel0View.setVisibility(View.INVISIBLE);
		_backLevel1View.setOnClickListener(null);
		_backLevel1View.setVisibility(View.INVISIBLE);
		_backLevel2View.setOnClickListener(null);
		_backLevel2View.setVisibility(View.INVISIBLE);
	}

    protected int getFirstButtonView(){
        return R.id.v4_menu_button_back_level0;
    }

    protected int getSecondButtonView(){
        return R.id.v4_menu_button_back_level1;
    }

    protected int getThirdButtonView(){
        return R.id.v4_menu_button_back_level2;
    }
    protected int getThirdButtonTextView() {
        return R.id.v4_menu_button_back_text_level2;
    }

    protected int getSecondButtonFirstView() {
        return R.id.v4_menu_button_back_level1_first;
    }
    protected int getSecondButtonSecondView() {
        return R.id.v4_menu_button_back_level1_second;
    }
    protected int getSecondButtonThirdView() {
        return R.id.v4_menu_button_back_level1_third;
    }

    public void registerHideCallbacks(IHideViewAction callback)
    {
        _hideCallbacks.add(new WeakReference<>(callback));
    }

    /**
     * GONE, unlike the INVISIBLE used elsewhere, frees the second button's space in the layout;
     * showBackButton(1, ...) makes it visible again.
     */
    public void hideRBBackButton() {
        _backLevel1View.setVisibility(View.GONE);
    }
}
