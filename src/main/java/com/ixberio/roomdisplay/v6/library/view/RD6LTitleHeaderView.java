/*
 * Header view that adds no behaviour of its own: each of its three constructors passes its
 * arguments straight to the matching MenuButtons constructor.
 */
package com.ixberio.roomdisplay.v6.library.view;

import android.content.Context;
import android.util.AttributeSet;

import com.ixberio.roomdisplay.v4.library.views.MenuButtons;

public class RD6LTitleHeaderView extends MenuButtons {

    public RD6LTitleHeaderView(Context context) {
        super(context);
    }

    public RD6LTitleHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RD6LTitleHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
