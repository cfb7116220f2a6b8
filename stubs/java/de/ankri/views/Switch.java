/*
 * Stand-in for de.ankri.views.Switch (a back-port of the switch widget), outside code that no
 * package registry serves. The platform's own android.widget.Switch does all the work; this class
 * only gives layouts the tag name the code casts to.
 */
package de.ankri.views;

import android.content.Context;
import android.util.AttributeSet;

public class Switch extends android.widget.Switch {

    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Switch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
