/*
 * A GestureDetector fed from onInterceptTouchEvent decides what counts as a tap. The up event of a
 * tap is reported through onItemClick and consumed. Long presses reach onLongItemClick from the
 * detector's own callback.
 */
package com.ixberio.roomdisplay.v6.library.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Touch listener for a RecyclerView that reports a tap or a long press on a row with the row's
 * position. It consumes no other touch, so the list still scrolls.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onLongItemClick(View view, int position);
    }

    private OnItemClickListener _listener;
    private GestureDetector _gestureDetector;

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
        _listener = listener;
        _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector's onTouchEvent return true for a tap's up
                // event, the only case the intercept reports as a click.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && _listener != null) {
                    // The position passed on may be RecyclerView.NO_POSITION for a row that is
                    // being removed.
                    _listener.onLongItemClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        if (child != null && _listener != null && _gestureDetector.onTouchEvent(e)) {
            _listener.onItemClick(child, view.getChildAdapterPosition(child));
            // A touch is consumed only here; the false below leaves scrolling to the RecyclerView.
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
