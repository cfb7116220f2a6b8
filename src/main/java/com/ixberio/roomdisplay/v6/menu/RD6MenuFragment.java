package com.ixberio.roomdisplay.v6.menu;

import com.ixberio.roomdisplay.v6.library.menu.RD6LMenuFragment;

/**
 * Menu fragment of the app; all of its behaviour comes from the v6 library menu.
 */
public class RD6MenuFragment extends RD6LMenuFragment {

}
