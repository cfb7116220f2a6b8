/*
 * Single-method callback interface: onViewHideAction takes no arguments and returns nothing.
 */
package com.ixberio.roomdisplay.v4.library.views.interfaces;

public interface IHideViewAction {
    void onViewHideAction();
}
