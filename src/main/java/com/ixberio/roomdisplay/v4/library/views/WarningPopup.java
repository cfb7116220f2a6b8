/*
 * Shows a permissions warning with two buttons: one dismisses it, and the other dismisses it and
 * requests permissions again through the registered activity. It also dismisses itself 30 seconds
 * after construction, and on a back press when registered through
 * MenuButtons.registerHideCallbacks. A button tap cancels the pending timer.
 */
package com.ixberio.roomdisplay.v4.library.views;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.ixberio.roomdisplay.v4.library.utils.PermissionHandler;
import com.ixberio.roomdisplay.v4.library.views.interfaces.IHideViewAction;
import com.ixberio.v4.library.R;

public class WarningPopup extends PopupWindow implements IHideViewAction
{
	/**
	 * Counter checked by the hide timer; raising it makes any pending timer do nothing.
	 */
	public long _sentId = 0;
	private Activity activity;
	private Runnable hideTimer;

	public WarningPopup(View contentView, int width, int height, boolean focusable)
	{
		super(contentView, width, height, focusable);
		setOutsideTouchable(true);
		setTouchable(true);
		
		getContentView().setOnTouchListener(new View.OnTouchListener() {            
        
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	int x = (int) event.getX();
                int y = (int) event.getY();
             
	            // Touches whose coordinates fall outside the popup's width and height are consumed
	            // here; touches inside return false and are handled normally.
	            if (x < 0 || x >= WarningPopup.this.getWidth() || y < 0 || y >= WarningPopup.this.getHeight())
	            	return true;
             
            	return false;
           }
        });

		try
		{
			//Keep track for timeout affect
			_sentId++;
			
			// The 30-second count starts at construction, not when the popup is shown.
			startHideTimer();
			
			//button for acknowledging this
			getContentView().findViewById(R.id.permissions_popup_button_ignore).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view) {
					WarningPopup.this.dismiss();

					if (hideTimer != null)
					{
						try
						{
							WarningPopup.this.getContentView().removeCallbacks(hideTimer);
						}
						catch(Exception e)
						{
							Log.e("WarningPopup","onClick",e);
						}
					}
				}
			});

			//button for asking for permissions again
			getContentView().findViewById(R.id.permissions_popup_button_redo).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view) {
					WarningPopup.this.dismiss();

					if (hideTimer != null)
					{
						try
						{
							WarningPopup.this.getContentView().removeCallbacks(hideTimer);
						}
						catch(Exception e)
						{
							Log.e("WarningPopup","onClick",e);
						}
					}
					
					// Without registerActivity, this button only dismisses the popup.
					if(activity!=null)
						PermissionHandler.requestPermissionsSecond(activity);
				}
			});
			getContentView().findViewById(R.id.permissions_warning_layout).setVisibility(View.VISIBLE);
		}
		catch (Exception ex)
		{
			Log.e("AmenitiesPopup","Derp with buttons!");
		}
		
	}
	
	public void startHideTimer()
	{
		//Keep track for timeout affect
		final long targetId = _sentId;
		
		// Each call replaces hideTimer, so the buttons can cancel only the latest timer.
		hideTimer = new Runnable() {
			@Override
			public void run() {
				// The timer captures _sentId when it is created and dismisses only if the popup is
				// still showing and the id has not changed since.
				if (WarningPopup.this.isShowing() && _sentId == targetId)
					WarningPopup.this.dismiss();
			}
		};
		
		//dismiss automatically after 30 seconds
		getContentView().postDelayed(hideTimer, 30000);
	}
	
	@Override
	public void onViewHideAction()
	{
        this.dismiss();
    }

    public void registerActivity(Activity act)
	{
		activity=act;
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y)
	{
		super.showAtLocation(parent, gravity, x, y);
		// Makes the warning layout visible each time the popup is shown.
		getContentView().findViewById(R.id.permissions_warning_layout).setVisibility(View.VISIBLE);
	}
}
