/*
 * Calendar menu fragment whose lifecycle overrides only pass through to MenuCalendarFragment.
 */
package com.ixberio.roomdisplay.v6.library.menu.calendar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.menu.calendar.MenuCalendarFragment;

public class RD6MenuCalendarFragment extends MenuCalendarFragment
{
	public RD6MenuCalendarFragment()
	{
		super();
	}

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle bundle)
	{
		return super.onCreateView(inflater, container, bundle);
	}

	@Override
	public void onActivityCreated(Bundle bundle)
	{
		super.onActivityCreated(bundle);
	}

	/**
	 * Supplies the day view as a new RD6MenuCalendarDayFragment on each call, so every caller gets
	 * a fresh instance instead of the superclass's day fragment.
	 */
	@Override
	protected Fragment getMenuCalendarDayFragment()
	{
		return new RD6MenuCalendarDayFragment();
	}
}
