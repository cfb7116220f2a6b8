/*
 * A fragment base class that lets its owner put a listener on the fragment's transition animations
 * and keep a lock flag. onCreateAnimation loads the animation resource it is given and attaches
 * the stored listener, or a logging listener when none was set. The lock flag is only stored and
 * returned here, for callers to read.
 */
package com.ixberio.roomdisplay.v4.library.views;

import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;

public class GogetFragment extends Fragment
{
    private static final String TAG = "GogetFragment";

    private Animation.AnimationListener _animationListener;

    private boolean lockState = false;

    public void setOnAnimationListener(Animation.AnimationListener listener)
    {
        _animationListener = listener;
    }

    /**
     * If loading fails, the error is logged and null is returned, and the fragment framework then
     * proceeds without this animation.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
    {
        Animation animation = null;

        try
        {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);

            if (_animationListener != null)
            {
                animation.setAnimationListener(_animationListener);
            }
            else
            {
                animation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                        Log.d(TAG, "Animation started.");
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                        Log.d(TAG, "Animation repeating.");
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        Log.d(TAG, "Animation ended.");
                    }
                });
            }
        }
        catch (Exception ex)
        {
            Log.e(TAG, "onCreateAnimation", ex);
        }

        return animation;
    }

    public void setLockState(boolean state)
    {
        lockState = state;
    }

    public boolean getLockState()
    {
        return lockState;
    }
}
